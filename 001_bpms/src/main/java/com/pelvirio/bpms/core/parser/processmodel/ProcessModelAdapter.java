/*
 * JAXB adapter that writes a ProcessModel as its id alone; reading back yields a new ProcessModel
 * in which only the id is set.
 */
package com.pelvirio.bpms.core.parser.processmodel;

import com.pelvirio.bpms.core.model.ProcessModel;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ProcessModelAdapter extends XmlAdapter<Long, ProcessModel> {
	@Override
	public Long marshal(ProcessModel v) throws Exception {
		return v.getId();
	}

	@Override
	public ProcessModel unmarshal(Long v) throws Exception {
		ProcessModel result = new ProcessModel();
		result.setId(v);
		return result;
	}
}
