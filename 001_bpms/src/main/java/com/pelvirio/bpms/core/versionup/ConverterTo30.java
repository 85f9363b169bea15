/*
 * Migrates file-typed process data from the FILE representation to FILE2. execute copies every
 * InstanceFile into a new InstanceFile2, moves any stored content into the FileRepository through
 * a temporary file, deletes the old instance and converts each referenced definition once. A later
 * pass converts the FILE definitions that no instance referenced. The configuration edition is
 * switched to Download for the run and restored at the end.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.BasicDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceFile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.model.processdata.UploadFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo30 implements Converter {
	private Logger log = LoggerFactory.getLogger(ConverterTo30.class);

	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;

	@Autowired
	@Qualifier("instanceFileDao")
	private GenericDataInstanceDao<InstanceFile> instanceFileDao;

	@Autowired
	@Qualifier("instanceFile2Dao")
	private GenericDataInstanceDao<InstanceFile2> instanceFile2Dao;

	@Autowired
	private FileRepository fileRepository;
	
	@Autowired
	private QbpmConfiguration qbpmConfiguration;

	public ConverterTo30() {
	}

	@Override
	@Transactional
	public void execute() {
		// Saved so that the last line of execute can put the edition back.
		QbpmConfiguration.Edition origEdition = qbpmConfiguration.getEdition();
		qbpmConfiguration.setEdition(QbpmConfiguration.Edition.Download);
		
		// Keyed by definition id, so a definition shared by many instance files is converted only
		// once and merged only once, after the loop.
		Map<Long, ProcessDataDefinition> pddMap = new HashMap<>();
		
		for (InstanceFile iFile : instanceFileDao.findAll()) {
			InstanceFile2 iFile2 = new InstanceFile2();
			iFile2.setProcessModelInfo(iFile.getProcessModelInfo());
			iFile2.setProcessModelVersion(iFile.getProcessModelVersion());
			
			ProcessDataDefinition pdd = iFile.getProcessDataDefinition();
			if (!pddMap.containsKey(pdd.getId())) {
				convertDefinition(pdd);
				pddMap.put(pdd.getId(), pdd);
			}
			
			iFile2.setProcessDataDefinition(pdd);
			iFile2.setProcessDataDefinitionNumber(iFile.getProcessDataDefinitionNumber());
			iFile2.setProcessInstance(iFile.getProcessInstance());
			// iFile2 is persisted before its content is copied, so that iFile2.getId() can be
			// passed to addFile below as the owner of the new Qfile.
			instanceFile2Dao.persist(iFile2);
			
			if (iFile.getValue() != null) {
				File tmpFile;
				BufferedOutputStream output;
				try {
					// The old value is streamed into a temporary file because addFile takes a
					// File. A failure to create or write that file is rethrown as IOError.
					tmpFile = File.createTempFile("convert30", "tmp");
					output = new BufferedOutputStream(new FileOutputStream(tmpFile));
				} catch (IOException e) {
					throw new IOError(e);
				}
				
				InputStream input = iFile.getValueInputStream();
				try {
					IOUtils.copy(input, output);
				} catch (IOException e) {
					throw new IOError(e);
				} finally {
					// Both streams are closed in finally. Closing the BufferedOutputStream flushes
					// it, so the temporary file is complete before addFile reads it.
					IOUtils.closeQuietly(output);
					IOUtils.closeQuietly(input);
				}
				
				UploadFile uploadFile = iFile.getValue();
				Qfile qfile = fileRepository.addFile(null, iFile2.getId(), uploadFile.getFileName(),
						uploadFile.getContentType(), tmpFile);
				
				// A FILE2 value is a list of Qfile, so the single old upload becomes a one-element
				// list.
				List<Qfile> qfiles = new ArrayList<>();
				qfiles.add(qfile);
				iFile2.setValue(qfiles);
			} else {
				iFile2.setValue(null);
			}
			instanceFile2Dao.merge(iFile2);
			
			// The old instance is removed only after its replacement has been merged with its
			// value.
			instanceFileDao.remove(iFile);
		}
		
		for (ProcessDataDefinition pdd : pddMap.values()) {
			processDataDefinitionDao.merge(pdd);
		}
		
		// This pass handles FILE definitions that have no instance files. convertDefinition
		// returns early for anything that is not FILE, so a definition that was already converted
		// stays as it is.
		for (ProcessDataDefinition pdd : processDataDefinitionDao.findByDataType(ProcessDataDefinition.DataType.FILE)) {
			convertDefinition(pdd);
			processDataDefinitionDao.merge(pdd);
		}
		qbpmConfiguration.setEdition(origEdition);
	}

	public static void convertDefinition(ProcessDataDefinition definition) {
		if (definition.getDataType() != ProcessDataDefinition.DataType.FILE) {
			return;
		}
		
		// Besides the type change, subtype and form type are reset to null.
		definition.setDataType(ProcessDataDefinition.DataType.FILE2);
		definition.setSubType(null);
		definition.setFormType(null);
		
		try {
			// As in the DATE conversion, an EXISTS operator in the AndRule becomes required=true
			// on a BasicDetail, the old validation is cleared and a ParseException becomes an
			// Error.
			AndRule rule = (AndRule) definition.getValidationRule();
			BasicDetail detail = new BasicDetail();
			
			if (rule != null) {
				for (FlowConditionRule r : rule.getRules()) {
					DataRule dr = (DataRule) r;
					
					switch (dr.getOperator()) {
					case EXISTS:
						detail.setRequired(true);
						break;
					default:
						break;
					}
				}
			}
			
			definition.setDetail(detail);
			definition.setValidation(null);
		} catch (ParseException e) {
			throw new Error(e);
		}
	}
}
