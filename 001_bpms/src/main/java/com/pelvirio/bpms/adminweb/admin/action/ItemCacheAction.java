/*
 * Admin page over the select-item cache. list() copies every cache key and its item map into a
 * fresh ordered map for the view. remove() drops the cache entry named by the url parameter.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.core.select.ItemCache;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("admin-itemCacheAction")
@Scope("request")
public class ItemCacheAction extends ActionSupport {

	@Autowired
	private ItemCache itemCache;

	private LinkedHashMap<String, LinkedHashMap<String, Item>> items;

	private String url;

	public String list() {
		items = new LinkedHashMap<String, LinkedHashMap<String, Item>>();
		for (String key : itemCache.getKeys()) {
			// Entries keep the order of getKeys().
			items.put(key, itemCache.get(key));
		}
		return SUCCESS;
	}

	public String remove() {
		// Without a url parameter nothing is removed, and the action still returns SUCCESS.
		if (url != null) {
			itemCache.remove(url);
		}
		return SUCCESS;
	}
	
	public LinkedHashMap<String, LinkedHashMap<String, Item>> getItems() {
		return items;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
