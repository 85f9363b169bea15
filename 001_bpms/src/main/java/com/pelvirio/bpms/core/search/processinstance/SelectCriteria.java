/*
 * Matches instances whose multi-select data value has an item equal to the keyword, either as its
 * display text or as its value. The stored items column is searched with "like" against an XML
 * element built around the keyword, so markup characters in the keyword are compared in escaped
 * form.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.jpa.JpaUtils;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "select")
public class SelectCriteria extends AbstractDataCriteria {

	/**
	 * Used only to report a failure while writing the XML pattern.
	 */
	static final Logger logger = LoggerFactory.getLogger(SelectCriteria.class);

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "selected")
	@XmlType(namespace = "select")
	public static class SelectedMethod extends AbstractConditionMethod<String> {

		@Override
		public void createJpql(StringBuilder jpql, Map<String, Object> params,
				Long processDataDefinitionNumber, String numberParamName,
				String value, String valueParamName,
				ProcessModelInfo processModelInfo) {
			// A blank keyword adds no condition.
			if(StringUtils.isBlank(value)) {
				return;
			}
			// Derives two distinct parameter names from the caller's name, e.g. "p0" gives
			// "p0display" and "p0value". The display name must be taken before valueParamName is
			// reassigned.
			String displayParamName = valueParamName + "display";
			valueParamName = valueParamName + "value";

			jpql.append(
					new StringBuilder(" and exists(select s.id from InstanceSelect s")
					.append(" where s.processInstance = i and s.processDataDefinitionNumber = :")
					.append(numberParamName)
					.append(" and (s.items like :")
					.append(displayParamName)
					.append(" or s.items like :")
					.append(valueParamName)
					.append(" ))"
					).toString());
			params.put(numberParamName, processDataDefinitionNumber);
			params.put(displayParamName, queryString("display", value));
			params.put(valueParamName, queryString("value", value));
		}

		/**
		 * 要素名を条件とし、入力テキストを含む文字列の条件を返す.
		 * @param element
		 * @param keyword
		 * @return
		 */
		private String queryString(String element, String keyword) {
			// Writes the keyword inside the element through StAX, which escapes XML characters.
			// For example, "a&b" becomes "<display>a&amp;b</display>" before like-escaping and the
			// added "%" on both sides.
			StringWriter string = new StringWriter();
			// If writing fails, the error is only logged, and whatever text the writer already
			// holds still becomes the pattern.
			try {
				XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(string);
				writer.writeStartElement(element);
				writer.writeCharacters(keyword);
				// The closing tag is part of the pattern, so the keyword must be the whole element
				// text: "%<value>ab</value>%" does not match "<value>abc</value>".
				writer.writeEndElement();
				writer.close();
			} catch (XMLStreamException e) {
				if(logger.isErrorEnabled()) {
					logger.error(e.getMessage());
				}
			}
			
			// The "%" wildcards are added after like-escaping, so only these outer two act as
			// wildcards.
			return new StringBuilder("%")
				.append(JpaUtils.encodeLikeExpression(string.toString()))
				.append("%")
				.toString();
		}
	}

	/**
	 * The method is SelectedMethod or the shared ViewMethod, chosen by element name.
	 */
	@XmlElementRefs({
		@XmlElementRef(type=SelectedMethod.class)
		, @XmlElementRef(type=ViewMethod.class)
	})
	private AbstractConditionMethod method;

	
	@XmlElement(nillable = false)
	private String value;

	@Override
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public AbstractConditionMethod getMethod() {
		return method;
	}
	public void setMethod(AbstractConditionMethod method) {
		this.method = method;
	}

	@Override
	public Class<? extends ProcessDataInstance> getTargetClass() {
		return InstanceSelect.class;
	}
}
