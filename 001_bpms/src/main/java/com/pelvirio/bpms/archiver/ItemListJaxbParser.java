/*
 * Binds the generic JaxbParser to ItemList, naming it as the only bound class, and exposes it as a
 * Spring component.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.parser.JaxbParser;
import com.pelvirio.bpms.core.select.ItemList;

import org.springframework.stereotype.Component;

@Component
public class ItemListJaxbParser extends JaxbParser<ItemList> {

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { ItemList.class };
	}

}
