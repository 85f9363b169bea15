package com.pelvirio.bpms.core.select;

import com.pelvirio.bpms.cache.GenericCache;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Choices read from a URL, keyed by that URL ("file:///select/..." for a stored file, otherwise the
 * HTTP address) and the detail's item, value and display XPaths, a space apart. Removing a key makes
 * the next read load the source again.
 */
@Component("itemCache")
@Scope("singleton")
public class ItemCache extends GenericCache<String, LinkedHashMap<String, Item>> implements InitializingBean {

	@Override
	public void afterPropertiesSet() throws Exception {
		setup(getClass().getSimpleName());
	}
}
