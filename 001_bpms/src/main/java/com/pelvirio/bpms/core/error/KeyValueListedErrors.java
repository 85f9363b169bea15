/*
 * Collects errors as key and detail pairs and maps them to XML, with each pair written as an error
 * element holding key and detail. The subclasses shown only change the root element name.
 */
package com.pelvirio.bpms.core.error;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="errors")
@XmlAccessorType(XmlAccessType.NONE)
public class KeyValueListedErrors {
	
	/**
	 * With access type NONE only annotated members are mapped, so this list becomes repeated error
	 * elements.
	 */
	@XmlElement(name="error")
	private List<Entry> entries = new ArrayList<Entry>();
	
	public void addEntry(String key, String detail){
		
		// Entries keep insertion order, and duplicate keys are allowed.
		this.entries.add(new Entry(key, detail));
	}
	
	public List<Entry> getEntries(){
		
		// Returns the list itself, so changes made by the caller show up in this object.
		return entries;
	}
	
	@XmlRootElement(name="error")
	@XmlAccessorType(XmlAccessType.NONE)
	public static class Entry{
	
		@XmlElement
		private String key;
		@XmlElement
		private String detail;
		
		public String getKey(){
			return this.key;
		}
		
		public String getDetail(){
			return this.detail;
		}
		
		/**
		 * JAXB needs a no-argument constructor. This one leaves both fields null, skipping the
		 * checks below.
		 */
		public Entry(){			
		}
		
		public Entry(String key, String detail){
			
			if(key == null){
				throw new IllegalArgumentException("key must not be null");
			}
			
			this.key = key;
			// A null detail is stored as an empty string, so addEntry("name", null) gives detail
			// "".
			this.detail = detail != null ? detail : "";
		}
	}
}
