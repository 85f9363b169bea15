package com.pelvirio.bpms.core.model.event;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.apache.commons.lang.StringUtils;

/**
 * The request parameter name under which one value is sent or received, for example
 * &lt;data definition-id="12" name="data[3]"/&gt;. A data item that is sent as several parts (a
 * user as id, email and name; a select as value and display) may name each part with name1 to
 * name3; a part without its own name is sent as name plus a suffix. The attributes carry no
 * namespace, so the same element binds inside ParameterContainer and ParameterContainerNoNS.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DataParameterConfiguration implements Serializable {

	/**
	 * The process data definition whose value this parameter carries; null for the process id and
	 * title parameters.
	 */
	@XmlAttribute(name = "definition-id")
	private Long definitionId;

	@XmlAttribute
	private String name;

	@XmlAttribute
	private String name1;

	@XmlAttribute
	private String name2;

	@XmlAttribute
	private String name3;

	public DataParameterConfiguration() {
	}

	public DataParameterConfiguration(String name) {
		this.name = name;
	}

	public DataParameterConfiguration(Long definitionId, String name) {
		this.definitionId = definitionId;
		this.name = name;
	}

	/**
	 * Trims every name and turns a blank one into null, so that a name left empty after its
	 * placeholders were replaced sends no part instead of a part with an empty name.
	 */
	public void normalize() {
		name = StringUtils.trimToNull(name);
		name1 = StringUtils.trimToNull(name1);
		name2 = StringUtils.trimToNull(name2);
		name3 = StringUtils.trimToNull(name3);
	}

	public Long getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(Long definitionId) {
		this.definitionId = definitionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getName3() {
		return name3;
	}

	public void setName3(String name3) {
		this.name3 = name3;
	}

}
