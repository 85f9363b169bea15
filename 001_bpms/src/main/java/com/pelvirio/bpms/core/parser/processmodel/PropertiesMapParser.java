/*
 * Binds only SerializableProperties; marshalling and unmarshalling come entirely from the
 * inherited JaxbParser.
 */
package com.pelvirio.bpms.core.parser.processmodel;

import com.pelvirio.bpms.archiver.property.SerializableProperties;
import com.pelvirio.bpms.core.parser.JaxbParser;

public class PropertiesMapParser extends JaxbParser<SerializableProperties> {

	@Override
	protected Class[] getBoundClasses() {
		return new Class[] { SerializableProperties.class };
	}
}
