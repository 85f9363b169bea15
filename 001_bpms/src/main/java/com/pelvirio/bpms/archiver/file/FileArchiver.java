/*
 * Packs a process archive into an in-memory zip of three UTF-8 XML entries and reads such a zip
 * back. binaryArchive marshals the model info, the model itself and the activity form designs
 * through the injected parsers into info.xml, model.xml and design.xml. binaryExpand reads every
 * entry and requires the first two. It unmarshals them and reattaches the info and the designs to
 * the model. It then upgrades old data definitions and resets node numbers before returning a new
 * ProcessArchive.
 */
package com.pelvirio.bpms.archiver.file;

import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessArchive;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.parser.processmodel.ActivityFormDesignParser;
import com.pelvirio.bpms.core.parser.processmodel.ProcessModelInfoParser;
import com.pelvirio.bpms.core.validator.InvalidModelException;
import com.pelvirio.bpms.core.versionup.ConverterTo20;
import com.pelvirio.bpms.core.versionup.ConverterTo21;
import com.pelvirio.bpms.core.versionup.ConverterTo23;
import com.pelvirio.bpms.core.versionup.ConverterTo25;
import com.pelvirio.bpms.core.versionup.ConverterTo26;
import com.pelvirio.bpms.core.versionup.ConverterTo29;
import com.pelvirio.bpms.core.versionup.ConverterTo30;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FileArchiver {

	private static final Logger log = LoggerFactory.getLogger(FileArchiver.class);

	@Autowired
	private ProcessParser processParser;

	@Autowired
	private ProcessModelInfoParser processModelInfoParser;

	@Autowired
	private ActivityFormDesignParser activityFormDesignParser;

	/**
	 * The writer and the reader both use these entry names, so changing one stops archives written
	 * under the old name from reading back.
	 */
	private static final String FILENAME_INFO = "info.xml";

	private static final String FILENAME_MODEL = "model.xml";

	private static final String FILENAME_DESIGN = "design.xml";

	/**
	 * バイナリアーカイブファイルを作成します.
	 */
	public InputStream binaryArchive(ProcessArchive archive) throws ParseException, UnsupportedEncodingException, IOException {
		ProcessModel model = archive.getProcessModel();
		List<ActivityFormDesign> designs = archive.getActivityFormDesigns(); // may be null
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(byteOut);

		// Write ProcessModelInfo file
		ZipEntry infoZipEntry = new ZipEntry(FILENAME_INFO);
		zipOut.putNextEntry(infoZipEntry);
		String infoXml = processModelInfoParser.marshalProcessModelInfo(model.getProcessModelInfo());
		IOUtils.copy(new ByteArrayInputStream(infoXml.getBytes("UTF-8")), zipOut);
		zipOut.closeEntry();

		// Write ProcessModel file
		ZipEntry modelZipEntry = new ZipEntry(FILENAME_MODEL);
		zipOut.putNextEntry(modelZipEntry);
		String modelXml = processParser.marshal(model);
		IOUtils.copy(new ByteArrayInputStream(modelXml.getBytes("UTF-8")), zipOut);
		zipOut.closeEntry();

		// Write ActivityFormDesign file
		ZipEntry designZipEntry = new ZipEntry(FILENAME_DESIGN);
		zipOut.putNextEntry(designZipEntry);
		// designs is passed on even when it is null. No check is made here, so the result depends
		// on the parser.
		String designXml = activityFormDesignParser.marshalActivityFormDesigns(designs);
		IOUtils.copy(new ByteArrayInputStream(designXml.getBytes("UTF-8")), zipOut);
		zipOut.closeEntry();

		// Closing writes the zip's end records. The byte array holds a complete archive only after
		// this call.
		zipOut.close();

		// The whole archive is held in memory, so the heap limits its size.
		return new ByteArrayInputStream(byteOut.toByteArray());
	}

	public ProcessArchive binaryExpand(InputStream in) throws IOException, ParseException, InvalidModelException {
		ZipInputStream zipIn = new ZipInputStream(in);
		String infoXml = null;
		String modelXml = null;
		String designXml = null;

		ZipEntry zipEntry = null;
		// Every entry is read in full. Entries with unknown names are dropped, and a repeated name
		// keeps the content of its last entry.
		while ((zipEntry = zipIn.getNextEntry()) != null) {
			String name = zipEntry.getName();
			// Reads only up to the end of the current entry, because ZipInputStream reports end of
			// stream at each entry boundary.
			String content = IOUtils.toString(zipIn, "UTF-8");
			if (FILENAME_INFO.equals(name)) {
				infoXml = content;
			} else if (FILENAME_MODEL.equals(name)) {
				modelXml = content;
			} else if (FILENAME_DESIGN.equals(name)) {
				designXml = content;
			}
		}
		zipIn.close();

		// design.xml is optional. A missing info or model entry stops the expand, and so does an
		// empty zip.
		if (infoXml == null || modelXml == null) {
			log.info("info.xml or model.xml is missing");
			throw new InvalidModelException("info.xml or model.xml is missing");
		}

		ProcessModelInfo info = processModelInfoParser.unmarshalProcessModelInfo(infoXml);
		ProcessModel model = processParser.unmarshal(modelXml);
		model.setProcessModelInfo(info);
		List<ActivityFormDesign> designs = null;          // may be null
		if (designXml != null) {
			designs = activityFormDesignParser.unmarshalActivityFormDesigns(designXml);
			// Each design is linked back to the model that was just parsed.
			if (CollectionUtils.isNotEmpty(designs)) {
				for (ActivityFormDesign design : designs) {
					design.setProcessModel(model);
				}
			}
		}
		// The two flags are cleared on every definition. Each conversion check then runs in order
		// on the definition as the earlier steps left it, so a converter that changes the type or
		// detail affects which later checks fire.
		for (ProcessDataDefinition pdd : model.getProcessDataDefinitions()) {
			pdd.setActivated(false);
			pdd.setWillDelete(false);
			//  Converting old model.xml Process data definitions to the current format
			if (pdd.getDataType() == ProcessDataDefinition.DataType.CURRENCY) {
				ConverterTo20.convertDefinition(pdd);
				pdd.setSubType(null);
			}
			if (pdd.getDataType() == ProcessDataDefinition.DataType.LONG) {
				ConverterTo21.convertDefinition(pdd);
			}
			// A STRING definition that already has a detail is left unchanged.
			if (pdd.getDataType() == ProcessDataDefinition.DataType.STRING
					&& pdd.getDetail() == null) {
				ConverterTo23.convertDefinition(pdd);
			}
			if (pdd.getDataType() == ProcessDataDefinition.DataType.SINGLE_SELECT) {
				ConverterTo25.convertDefinition(pdd);
			}
			if (pdd.getDataType() == ProcessDataDefinition.DataType.MULTIPLE_SELECT) {
				ConverterTo26.convertDefinition(pdd);
			}
			if (pdd.getDetail() == null
					&& ( pdd.getDataType() == ProcessDataDefinition.DataType.DATE
					|| pdd.getDataType() == ProcessDataDefinition.DataType.DATETIME
					|| pdd.getDataType() == ProcessDataDefinition.DataType.QUSER) ) {
				ConverterTo29.convertDefinition(pdd);
			}
			if (pdd.getDataType() == ProcessDataDefinition.DataType.FILE) {
				ConverterTo30.convertDefinition(pdd);
			}
		}
		// Only nodes whose number is allocated have it reset. All other nodes keep theirs.
		for (Node node : model.getNodes()) {
			if (node.isNumberAllocated()) {
				node.resetNodeNumber();
			}
		}

		// designs stays null when design.xml was absent.
		return new ProcessArchive(model, designs);
	}
}
