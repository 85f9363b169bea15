/*
 * Compares one process data item, found by its definition id, against a fixed string value using
 * an operator. JAXB reads the three XML attributes, or the constructor sets them. evaluate finds
 * the matching ProcessDataInstance and lets it carry out the comparison by passing itself in. The
 * instance can then read the operator and value, or use the typed getters, which return null for
 * text that cannot be converted. When no instance carries the id, evaluate throws rather than
 * returning false.
 */
package com.pelvirio.bpms.core.model.flowcondition;

import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * RuleXMLのData部分に対応
 */
@XmlRootElement(name = "data-rule")
@XmlAccessorType(XmlAccessType.NONE)
public class DataRule extends FlowConditionRuleBase implements ValidationRule {
	/** 判定タイプ */
	@XmlEnum(Integer.class)
	public static enum Operator {
		/**
		 * In XML each operator is written as its integer string, so operator="5" reads as
		 * MORETHAN.
		 */
		@XmlEnumValue("0") EQUAL,						// 一致する
		@XmlEnumValue("1") NOTEQUAL, 					//一致しない
		@XmlEnumValue("2") LESSEQUAL, 				// 以下
        @XmlEnumValue("3") LESSTHAN,					//より小さい
        @XmlEnumValue("4") MOREEQUAL, 				// 以上
        @XmlEnumValue("5") MORETHAN,					//より大きい
        @XmlEnumValue("6") EXISTS,					//値が存在する
        @XmlEnumValue("7") NOTEXISTS,					//値が存在しない
        @XmlEnumValue("8") MULTIPLESELECT_CONTAINS,			//包含する
        @XmlEnumValue("9") MULTIPLESELECT_NOTCONTAINS,			//包含しない
        @XmlEnumValue("10") MULTIPLESELECT_MOREEQUAL,	//選択数が以上
        @XmlEnumValue("11") MULTIPLESELECT_LESSEQUAL,	//選択数が以下
        @XmlEnumValue("12") STRING_MOREEQUAL,			//文字列が以上
        @XmlEnumValue("13") STRING_LESSEQUAL,			//文字列が以下
        @XmlEnumValue("14") STRING_CONTAINS,			//文字列を含む
        @XmlEnumValue("15") STRING_STARTSWITH,			//文字列から始まる
        @XmlEnumValue("16") STRING_ENDSWITH,			//文字列で終わる
        @XmlEnumValue("17") FILE_NAMECONTAINS,		//ファイル名を含む
        @XmlEnumValue("18") DISCUSSION_CONTAINS		//ディスカッションを含む
	};

	/**
	 * Leaves definitionId and value null and operator at EQUAL until JAXB or the setters fill
	 * them.
	 */
	public DataRule() {
	}

	/**
	 * @param definitionId
	 * @param operator
	 * @param value
	 */
	public DataRule(Long definitionId, Operator operator, String value) {
		// The value is kept as text; conversion to a number happens only when a typed getter is
		// called.
		this.definitionId = definitionId;
		this.operator = operator;
		this.value = value;
	}

	/** ProcessDataDefinitionのIDを指します */
	@XmlAttribute(name = "definition-id")
	private Long definitionId = null;
	/**
	 * A missing operator attribute leaves EQUAL in place.
	 */
	@XmlAttribute(name = "operator")
	private Operator operator = Operator.EQUAL;
	/** 比較対象値 */
	@XmlAttribute(name = "value")
	private String value = null;

	/**
	 * @return definitionId
	 */
	public Long getDefinitionId() {
		return definitionId;
	}

	/**
	 * @param definitionId セットする definitionId
	 */
	public void setDefinitionId(Long definitionId) {
		this.definitionId = definitionId;
	}

	/**
	 * @return operator
	 */
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * @return value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return 文字列をIntegerに変換して返す
	 */
	public Integer getValueAsInteger() {
		try {
			// Null, non-numeric or out-of-range text such as "12.5" or "3000000000" gives null.
			return new Integer(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return 文字列をLongに変換して返す
	 */
	public Long getValueAsLong() {
		try {
			// Null or non-numeric text gives null; "3000000000" fits in a long and gives
			// 3000000000.
			return new Long(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return 文字列をBigDecimalに変換して返す
	 */
	public BigDecimal getValueAsBigDecimal() {
		try {
			// Non-numeric text gives null; "12.50" converts with scale 2.
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @param value セットする value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/*
	 * 実際にProcessDataInstanceの評価を実行
	 */
	@Override
	public boolean evaluate(List<ProcessDataInstance> dataInstances) {
		for (ProcessDataInstance data : dataInstances) {
			// The first instance whose definition id matches decides the result; definitionId must
			// be set, or unboxing throws NullPointerException.
			if (data.getProcessDataDefinition().getId().longValue() == definitionId.longValue()) {
				try {

						// The data instance does the comparison for its own type, with this rule's
						// operator and value.
						return data.evaluate(this);
				} catch (IllegalArgumentException e) {
					return false;
				}
			}
		}
		// Reached only when no instance has the definition id.
		throw new RuntimeException("存在しないデータ項目の評価:" + definitionId);
	}
}
