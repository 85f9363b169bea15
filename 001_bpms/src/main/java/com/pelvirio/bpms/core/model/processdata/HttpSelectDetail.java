/*
 * Binds a select-list detail to XML in the process-data-definition-detail namespace. It holds a
 * required url and three optional XPath strings. Each XPath getter returns a built-in default when
 * its field is blank, and the value and display XPaths are left out of Struts2 JSON output.
 */
package com.pelvirio.bpms.core.model.processdata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.json.annotations.JSON;

@XmlRootElement(name = "http-select-detail", namespace = "process-data-definition-detail")
@XmlAccessorType(XmlAccessType.NONE)
public class HttpSelectDetail extends AbstractSelectDetail {
	
	@XmlElement(name = "url", namespace = "process-data-definition-detail", required = true)
	private String url = null;
	
	@XmlElement(name = "item-xpath", namespace = "process-data-definition-detail")
	private String itemXpath = null;

	private static final String DEFAULT_ITEM_XPATH = "/items/item";

	@XmlElement(name = "value-xpath", namespace = "process-data-definition-detail")
	private String valueXpath = null;

	private static final String DEFAULT_VALUE_XPATH = "/*/@value";

	@XmlElement(name = "display-xpath", namespace = "process-data-definition-detail")
	private String displayXpath = null;

	private static final String DEFAULT_DISPLAY_XPATH = "/*/@display";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getItemXpath() {
		// isBlank covers null, empty and whitespace-only, so "  " returns "/items/item". The field
		// itself keeps what was set, and it is the field that JAXB reads.
		if (StringUtils.isBlank(itemXpath)) {
			return DEFAULT_ITEM_XPATH;
		} else {
			return itemXpath;
		}
	}

	public void setItemXpath(String itemXpath) {
		this.itemXpath = itemXpath;
	}

	/**
	 * Excluded from JSON, unlike getUrl and getItemXpath, which are still serialized.
	 */
	@JSON(serialize = false)
	public String getValueXpath() {
		if (StringUtils.isBlank(valueXpath)) {
			return DEFAULT_VALUE_XPATH;
		} else {
			return valueXpath;
		}
	}

	public void setValueXpath(String valueXpath) {
		this.valueXpath = valueXpath;
	}

	@JSON(serialize = false)
	public String getDisplayXpath() {
		if (StringUtils.isBlank(displayXpath)) {
			return DEFAULT_DISPLAY_XPATH;
		} else {
			return displayXpath;
		}
	}

	public void setDisplayXpath(String displayXpath) {
		this.displayXpath = displayXpath;
	}

}
