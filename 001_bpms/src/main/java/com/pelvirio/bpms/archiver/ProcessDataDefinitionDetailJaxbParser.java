/*
 * Binds the generic JaxbParser to ProcessDataDefinitionDetail, so results are typed as the
 * abstract detail while the bound classes name its concrete variants.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.model.processdata.DecimalDetail;
import com.pelvirio.bpms.core.model.processdata.HttpSelectDetail;
import com.pelvirio.bpms.core.model.processdata.ListDetail;
import com.pelvirio.bpms.core.model.processdata.ProcessDataDefinitionDetail;
import com.pelvirio.bpms.core.model.processdata.ProcessDataSelectDetail;
import com.pelvirio.bpms.core.model.processdata.SimpleSelectDetail;
import com.pelvirio.bpms.core.model.processdata.StringDetail;
import com.pelvirio.bpms.core.parser.JaxbParser;

import org.springframework.stereotype.Component;

@Component
public class ProcessDataDefinitionDetailJaxbParser extends JaxbParser<ProcessDataDefinitionDetail> {

	@Override
	protected Class[] getBoundClasses() {
		// The six concrete detail kinds are listed here, and a variant left out is not among the
		// classes handed to the base parser.
		return new Class[] { SimpleSelectDetail.class, ProcessDataSelectDetail.class, HttpSelectDetail.class,
				StringDetail.class, DecimalDetail.class, ListDetail.class };
	}

}
