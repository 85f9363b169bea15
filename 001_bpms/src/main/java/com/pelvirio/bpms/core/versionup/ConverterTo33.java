/*
 * Handles the non-HTML activity form designs of process models that are creating a version.
 * Designs that carry a node number are simply removed. The rest are first passed to
 * ActivityFormDesignConverter with their process model and then removed. A TransformerException is
 * logged and rethrown as ConverterException, which ends the run.
 */
package com.pelvirio.bpms.core.versionup;

import com.google.common.collect.BiMap;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.ProcessModel;

import java.util.Map;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo33 implements Converter {
	private static final Logger log = LoggerFactory.getLogger(ConverterTo33.class);
	
	static class Info {
		/**
		 * fieldMap is a Guava BiMap, so it can also be looked up from a field name back to its
		 * Long key.
		 */
		BiMap<Long, String> fieldMap = null;
		Map<Long, String> numberMap = null;
		Map<Long, String> htmlMap = null;
		long viewOrderMax = 0;
		
		String titleField = null;
		Long titleViewOrder = null;
	}

	@Autowired
	private ActivityFormDesignDao activityFormDesignDao;

	@Autowired
	private ActivityFormDesignConverter activityFormDesignConverter;

	/**
	 * コンストラクタ
	 */
	public ConverterTo33() {
	}

	@Override
	@Transactional
	public void execute() {
		activityFormDesignDao.clear();
		
		for (ActivityFormDesign design : activityFormDesignDao.findAll()) {
			if (design.getType() == ActivityFormDesign.Type.HTML) {
				continue;
			}
			// Designs of models that are not creating a version are left untouched.
			if (!design.getProcessModel().isCreatingVersion()) {
				continue;
			}
			
			if (design.getNodeNumber() != null) {
				if (log.isInfoEnabled()) {
					log.info(new StringBuilder().append("removing:").append(design).toString());
				}
				activityFormDesignDao.remove(design);
			} else {
				if (log.isInfoEnabled()) {
					log.info(new StringBuilder().append("converting:").append(design).toString());
				}
				ProcessModel processModel = design.getProcessModel();
				
				try {
					// The design is removed only after convert returns. If the transformation
					// fails, the design stays in place and the exception ends the loop.
					this.activityFormDesignConverter.convert(processModel, design);
					if (log.isInfoEnabled()) {
						log.info(new StringBuilder().append("removing:").append(design).toString());
					}
					activityFormDesignDao.remove(design);
				} catch (TransformerException e) {
					if (log.isErrorEnabled()) {
						log.error(e.getMessage(), e);
					}
					throw new ConverterException(e);
				}
			}
		}
	}
}
