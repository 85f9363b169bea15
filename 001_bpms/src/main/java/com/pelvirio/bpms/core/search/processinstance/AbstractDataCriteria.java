/*
 * Base for one typed search criterion bound from XML. A subclass supplies the operator and its
 * value. createJpql passes both to that operator, together with the data definition number and
 * parameter names for this criterion. The operator appends to the shared query text and parameter
 * map.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractDataCriteria {

	@NotNull
	public abstract AbstractConditionMethod getMethod();

	public abstract Object getValue();

	/**
	 * Identifies which process data definition the criterion tests; passed to the operator and
	 * bound under the number parameter.
	 */
	@XmlElement(name = "data-definition-number", nillable = false)
	private Long dataDefinitionNumber;

	public Long getDataDefinitionNumber() {
		return dataDefinitionNumber;
	}

	public void setDataDefinitionNumber(Long processDataDefinitionNumber) {
		this.dataDefinitionNumber = processDataDefinitionNumber;
	}

	/** 条件を満たす工程の実例ID群を取得する問い合わせを生成します。
	 * @param jpql StringBuilderをセットします。
	 */
	public void createJpql(StringBuilder jpql,
			Map<String, Object> queryParams, int criteriaIndex,
			ProcessModelInfo processModelInfo) {
		// Suffixing with criteriaIndex keeps names unique when several criteria share one query,
		// e.g. index 2 gives "number2" and "value2".
		String numberParamName = new StringBuilder("number").append(criteriaIndex).toString();
		String valueParamName = new StringBuilder("value").append(criteriaIndex).toString();
		getMethod().createJpql(jpql, queryParams, dataDefinitionNumber, numberParamName, getValue(), valueParamName, processModelInfo);
	}

	public abstract Class<? extends ProcessDataInstance> getTargetClass();

	@XmlAccessorType(XmlAccessType.NONE)
	@XmlRootElement(name = "view")
	public static class ViewMethod extends AbstractConditionMethod<Object> {

		/**
		 * Selecting the view operator appends no clause and binds no parameter, so the criterion
		 * does not narrow the search.
		 */
		@Override
		public void createJpql(StringBuilder jpql,
				Map<String, Object> queryParams, Long processDataDefinitionNumber,
				String numberParamName, Object value, String valueParamName,
				ProcessModelInfo processModelInfo) {
		}
	}
}
