/*
 * Defines one typed field of a process model: what kind of value it holds, how it is shown on a
 * form, and its type-specific settings, mapped both to the process_data_definition table through
 * JPA and to XML through JAXB. The DataType enum links each data type to its form class and its
 * instance class. Type-specific settings live in two linked fields: a persisted XML string and a
 * parsed detail object that is built from it on first read. Editing the detail re-serializes it to
 * XML straight away. Definitions sort by data type first, then by absolute definition number, then
 * by id, and equality uses that same ordering.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.base.Objects;
import com.pelvirio.bpms.archiver.FlowConditionRuleArchiver;
import com.pelvirio.bpms.archiver.ProcessDataDefinitionDetailJaxbParser;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.formdata.DataCurrency;
import com.pelvirio.bpms.core.model.formdata.DataDate;
import com.pelvirio.bpms.core.model.formdata.DataDatetime;
import com.pelvirio.bpms.core.model.formdata.DataDecimal;
import com.pelvirio.bpms.core.model.formdata.DataDiscussion;
import com.pelvirio.bpms.core.model.formdata.DataDouble;
import com.pelvirio.bpms.core.model.formdata.DataFile;
import com.pelvirio.bpms.core.model.formdata.DataFile2;
import com.pelvirio.bpms.core.model.formdata.DataList;
import com.pelvirio.bpms.core.model.formdata.DataLong;
import com.pelvirio.bpms.core.model.formdata.DataMultipleSelect;
import com.pelvirio.bpms.core.model.formdata.DataQuser;
import com.pelvirio.bpms.core.model.formdata.DataSelect;
import com.pelvirio.bpms.core.model.formdata.DataSingleSelect;
import com.pelvirio.bpms.core.model.formdata.DataString;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.HtmlPanel;
import com.pelvirio.bpms.core.model.processdata.BasicDetail;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;
import com.pelvirio.bpms.core.model.processdata.HttpSelectDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceCurrency;
import com.pelvirio.bpms.core.model.processdata.InstanceDate;
import com.pelvirio.bpms.core.model.processdata.InstanceDatetime;
import com.pelvirio.bpms.core.model.processdata.InstanceDecimal;
import com.pelvirio.bpms.core.model.processdata.InstanceDiscussion;
import com.pelvirio.bpms.core.model.processdata.InstanceFile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.model.processdata.InstanceList;
import com.pelvirio.bpms.core.model.processdata.InstanceLong;
import com.pelvirio.bpms.core.model.processdata.InstanceMultipleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceQuser;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceSingleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceString;
import com.pelvirio.bpms.core.model.processdata.ListDetail;
import com.pelvirio.bpms.core.model.processdata.ProcessDataDefinitionDetail;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.model.processdata.ProcessDataSelectDetail;
import com.pelvirio.bpms.core.model.processdata.SimpleSelectDetail;
import com.pelvirio.bpms.core.model.processdata.StringDetail;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

/**
 * ProcessData.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name = "process_data_definition")
public class ProcessDataDefinition implements Persistable, Serializable,
    Comparable<ProcessDataDefinition>, ProcessModelComponent {
  /**
   * Orders definitions by the value getViewOrder returns, which falls back to the definition
   * number when no view order is set, and then by id to break ties.
   */
  public static class ViewOrderComparator
      implements
        Comparator<ProcessDataDefinition> {

    @Override
    public int compare(ProcessDataDefinition o1, ProcessDataDefinition o2) {
      // CompareToBuilder puts a null before any non-null value, so entries with neither a view
      // order nor a number come first.
      return new CompareToBuilder().append(o1.getViewOrder(), o2.getViewOrder())
          .append(o1.getId(), o2.getId()).toComparison();
    }

  }

  /**
   * データ型種類.
   */
  @XmlEnum
  public static enum DataType {
    /** 文字列型. */
    @XmlEnumValue("0")
    STRING(DataString.class, InstanceString.class),
    /** 整数型. */
    @XmlEnumValue("1")
    LONG(DataLong.class, InstanceLong.class),
    /** 実数型 */
    @XmlEnumValue("2")
    DOUBLE(DataDouble.class, null),
    /** 単一選択型 */
    @XmlEnumValue("3")
    SINGLE_SELECT(DataSingleSelect.class, InstanceSingleSelect.class),
    /** 複数選択型 */
    @XmlEnumValue("4")
    MULTIPLE_SELECT(DataMultipleSelect.class, InstanceMultipleSelect.class),
    /** 日付型 */
    @XmlEnumValue("5")
    DATE(DataDate.class, InstanceDate.class),
    /** ファイル型 */
    @XmlEnumValue("6")
    FILE(DataFile.class, InstanceFile.class),
    /** 金額型 */
    @XmlEnumValue("7")
    CURRENCY(DataCurrency.class, InstanceCurrency.class),
    /** 事業ユーザ型 */
    @XmlEnumValue("8")
    QUSER(DataQuser.class, InstanceQuser.class),
    /** Discussion型 */
    @XmlEnumValue("9")
    DISCUSSION(DataDiscussion.class, InstanceDiscussion.class),
    /** 日時型 */
    @XmlEnumValue("10")
    DATETIME(DataDatetime.class, InstanceDatetime.class),
    /** ユニークな選択型 */
    @XmlEnumValue("11")
    SELECT(DataSelect.class, InstanceSelect.class),
    /** 高精度なFormula型 */
    @XmlEnumValue("12")
    DECIMAL(DataDecimal.class, InstanceDecimal.class),
    /** 繰り返し（Group/List？） */
    @XmlEnumValue("13")
    LIST(DataList.class, InstanceList.class),
    /** 共有ファイル型 */
    @XmlEnumValue("14")
    FILE2(DataFile2.class, InstanceFile2.class),
    /** フォームパネル型 */
    @XmlEnumValue("15")
    HTML_PANEL(HtmlPanel.class, null, true),

    /**
     * Each constant is stored by ordinal in data_type, and its XML value equals its position. New
     * constants therefore belong at the end: inserting or reordering would change the meaning of
     * rows already stored.
     */
    ;

    /**
     * The instance class may be null, as it is for DOUBLE and HTML_PANEL.
     */
    DataType(Class<? extends FormData> formClass,
        Class<? extends ProcessDataInstance> instanceClass) {
      this.formClass = formClass;
      this.instanceClass = instanceClass;
    }

    DataType(Class<? extends FormData> formClass,
        Class<? extends ProcessDataInstance> instanceClass, boolean formOnly) {
      // Calling this(...) first runs the field initializer that sets formOnly to false, so the
      // assignment after it is the one that sticks.
      this(formClass, instanceClass);
      this.formOnly = formOnly;
    }

    private Class<? extends FormData> formClass;
    private Class<? extends ProcessDataInstance> instanceClass;
    /**
     * Only HTML_PANEL passes true. Every other constant keeps the default false.
     */
    private boolean formOnly = false;

    /**
     * インスタンスクラスを取得する.
     * 
     * @return インスタンスクラス
     */
    public Class<? extends ProcessDataInstance> getInstanceClass() {
      // Returns null for DOUBLE and HTML_PANEL, so callers must check before creating an instance
      // from it.
      return instanceClass;
    }

    /**
     * フォームクラスを取得する.
     * 
     * @return フォームクラス
     */
    public Class<? extends FormData> getFormClass() {
      return formClass;
    }

    /**
     * フォームパネル風のデータ型かどうか.
     * 
     * @return フォームパネル風のデータ型かどうか
     */
    public boolean isFormOnly() {
      // True only for HTML_PANEL. compareTo sorts such definitions ahead of all others.
      return formOnly;
    }
  }

  /**
   * フォーム種類.
   */
  @XmlEnum(Integer.class)
  public static enum FormType {
    /** テキストフィールド */
    @XmlEnumValue("0")
    TEXTFIELD,
    /** テキストエリア */
    @XmlEnumValue("1")
    TEXTAREA,
    /** ラジオボタン */
    @XmlEnumValue("2")
    RADIO,
    /** チェックボックス */
    @XmlEnumValue("3")
    CHECKBOX,
    /** セレクトボックス */
    @XmlEnumValue("4")
    SELECT,
    /** 外部データーソーススレクトボックス */
    @XmlEnumValue("5")
    SELECT_QUERY;

    /**
     * TEXTFIELD, TEXTAREA and CHECKBOX are left out, so only radio buttons and the two select-box
     * kinds count as single-choice widgets.
     */
    private static final EnumSet singleSelectTypes = EnumSet.of(RADIO, SELECT,
        SELECT_QUERY);

    public boolean isSingleSelectType() {
      // For example, RADIO returns true and CHECKBOX returns false.
      return singleSelectTypes.contains(this);
    }
  }

  /**
   * サブ種類.
   */
  @XmlEnum(Integer.class)
  public static enum SubType {
    /** 日付型 年-月-日 */
    @XmlEnumValue("0")
    DATE_YMD,
    /** 日付型 年-月 */
    @XmlEnumValue("1")
    DATE_YM,
    /** 日付型 月-日 */
    @XmlEnumValue("2")
    DATE_MD,
    /** 日付型 年 */
    @XmlEnumValue("3")
    DATE_Y,
    /** 金額型 日本円 */
    @XmlEnumValue("4")
    CURRENCY_YEN,
    /** 金額型 米ドル */
    @XmlEnumValue("5")
    CURRENCY_DOLLAR,
    /** 金額型 ユーロ */
    @XmlEnumValue("6")
    CURRENCY_EURO,

  }

  private static final Logger log = LoggerFactory
      .getLogger(ProcessDataDefinition.class);
  /**
   * Not written as an XML element. It appears in XML as the "id" attribute through getXmlId and
   * setXmlId.
   */
  @XmlTransient
  @Id
  @GeneratedValue
  private Long id;
  /**
   * A null or negative number counts as not allocated (see isNumberAllocated). compareTo orders by
   * the absolute value, so -3 and 3 fall in the same position.
   */
  @XmlAttribute(name = "number")
  @Column(name = "process_data_definition_number", nullable = false)
  private Long processDataDefinitionNumber = null;
  /**
   * Smallest number that isNumberAllocated accepts as allocated.
   */
  public static final long PDD_NUMBER_MINIMUM = 0L;
  @XmlTransient
  @ManyToOne(targetEntity = ProcessModel.class)
  @JoinColumn(name = "process_model_id", referencedColumnName = "id", nullable = false)
  private ProcessModel processModel;
  @XmlTransient
  @ManyToOne
  @JoinColumn(name = "process_model_info_id", referencedColumnName = "id", nullable = false)
  private ProcessModelInfo processModelInfo;
  @XmlElement
  @Column(nullable = false, length = 1000)
  private String name;
  /**
   * 有効な項目かどうか.
   */
  @XmlElement(name = "activated")
  @Column(name = "activated")
  private boolean activated = false;
  /**
   * 削除フラグ.
   */
  @XmlElement(name = "will-delete")
  @Column(name = "will_delete")
  private Boolean willDelete = Boolean.FALSE;
  /**
   * nullの場合はprocessDataDefinitionNumberを使う.
   */
  @XmlElement(name = "view-order")
  @Column(name = "view_order")
  private Long viewOrder;
  public static final long VIEW_ORDER_MINIMUM = 1L;
  /**
   * Stored by ordinal, so the column holds the constant's position in DataType.
   */
  @XmlElement(name = "data-type")
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "data_type", nullable = false)
  private DataType dataType;
  /**
   * subType and formType are stored by ordinal in the same way and may be null.
   */
  @XmlElement(name = "sub-type")
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "sub_type")
  private SubType subType;
  @XmlElement(name = "form-type")
  @Enumerated(EnumType.ORDINAL)
  @Column(name = "form_type")
  private FormType formType;
  /**
   * Raw XML from which getValidationRule builds its rule.
   */
  @Deprecated
  @XmlElement
  @Column(length = 1000000)
  private String validation;
  /**
   * Parsed cache of validation. It is not persisted, and setValidation clears it.
   */
  @Deprecated
  @XmlTransient
  @Transient
  private ValidationRule validationRule = null;
  /**
   * Parsed form of detailXml, built lazily by getDetail and replaced by setDetail.
   */
  @XmlTransient
  @Transient
  private ProcessDataDefinitionDetail detail = null;
  /**
   * The persisted form of detail. setDetail keeps it in step, so edits made only to the detail
   * object are not saved unless setDetail is called again.
   */
  @XmlTransient
  @Column(name = "detail", length = 1000000, nullable = true)
  private String detailXml = null;

  /**
   * インスタンス作成時の初期値.
   */
  @Column(name = "init_value", length = 8000)
  @XmlElement(name = "init-value")
  private String initValue;
  @Column(length = 1000000)
  @XmlElement
  private String description;
  /**
   * Column count used when the stored value is null or not one of 1, 2 or 4.
   */
  public static final Integer DEFAULT_COLUMNS = new Integer(1);
  /** フォーム上のカラム数. */
  @Column
  @XmlElement
  private Integer columns;
  /** 管理者用のメモ. */
  @Column(length = 8000)
  @XmlElement
  private String note;
  /**
   * Removing this definition also removes its accessibility rows.
   */
  @XmlTransient
  @OneToMany(targetEntity = ProcessDataAccessibility.class, mappedBy = "processDataDefinition", cascade = {CascadeType.REMOVE})
  private List<ProcessDataAccessibility> processDataAccessibilities = new ArrayList<ProcessDataAccessibility>();
  /**
   * May be null after loading. findSelectItems returns an empty list in that case.
   */
  @Deprecated
  @XmlElementWrapper(name = "items")
  @XmlElementRef(type = SelectItem.class)
  @OneToMany(targetEntity = SelectItem.class, mappedBy = "processDataDefinition", cascade = {CascadeType.REMOVE})
  private List<SelectItem> selectItems;

  /**
   * Idを返す.
   */
  @Override
  public Long getId() {
    return id;
  }

  /**
   * Idを設定する.
   */
  @Override
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * ネストしたIDを返す.
   * 
   * @return ネストしたID
   */
  @XmlAttribute(name = "id")
  @XmlID
  public String getXmlId() {
    // Returns null while no id has been assigned.
    return id != null ? id.toString() : null;
  }

  /**
   * ネストしたIDを設定する.
   * 
   * @param xmlId ネストしたID
   */
  public void setXmlId(String xmlId) {
    // A non-numeric or null string makes Long.valueOf throw NumberFormatException.
    this.id = Long.valueOf(xmlId);
  }

  /**
   * ProcessDataDefinition番号を返す.
   * 
   * @return ProcessDataDefinition番号
   */
  public Long getProcessDataDefinitionNumber() {
    return processDataDefinitionNumber;
  }

  /**
   * プロセスデータ定義番号を設定する.
   * 
   * @param processDataDefinitionNumber ProcessDataDefinition番号
   */
  public void setProcessDataDefinitionNumber(Long processDataDefinitionNumber) {
    this.processDataDefinitionNumber = processDataDefinitionNumber;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ProcessModel getProcessModel() {
    return processModel;
  }

  /**
   * プロセスモデルを設定する.
   * 
   * @param processModel プロセスモデル
   */
  public void setProcessModel(ProcessModel processModel) {
    this.processModel = processModel;
  }

  /**
   * プロセスモデルインフォを取得する.
   * 
   * @return processModelInfo プロセスモデルインフォ
   */
  public ProcessModelInfo getProcessModelInfo() {
    return processModelInfo;
  }

  /**
   * プロセスモデルインフォを設定する.
   * 
   * @param processModelInfo プロセスモデルインフォ
   */
  public void setProcessModelInfo(ProcessModelInfo processModelInfo) {
    this.processModelInfo = processModelInfo;
  }

  /**
   * プロセスデータ名を返す.
   * 
   * @return プロセスデータ名
   */
  public String getName() {
    return name;
  }

  /**
   * プロセスデータ名を設定する.
   * 
   * @param name プロセスデータ名
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * ViewOrderを取得する.
   * 
   * @return ViewOrder
   */
  public Long getViewOrder() {
    // With viewOrder unset and number 7, the method returns 7, so unordered fields keep their
    // numbering order.
    if (this.viewOrder == null) {
      // default.
      return processDataDefinitionNumber;
    }
    return viewOrder;
  }

  /**
   * viewOrderを設定する.
   * 
   * @param viewOrder viewOrder
   */
  public void setViewOrder(Long viewOrder) {
    this.viewOrder = viewOrder;
  }

  /**
   * 有効な項目かどうか.
   * 
   * @return 有効な項目かどうか
   */
  public boolean isActivated() {
    return activated;
  }

  /**
   * activatedを設定する.
   * 
   * @param activated activated
   */
  public void setActivated(boolean activated) {
    this.activated = activated;
  }

  /**
   * 削除フラグが立っているかどうか.
   * 
   * @return 削除フラグ
   */
  public Boolean getWillDelete() {
    // A null stored flag reads as FALSE, so callers never get null.
    return willDelete == null ? Boolean.FALSE : willDelete;
  }

  /**
   * willDelete.
   * 
   * @param willDelete willDelete
   */
  public void setWillDelete(Boolean willDelete) {
    this.willDelete = willDelete;
  }

  /**
   * データ型を返す.
   * 
   * @return データ型
   */
  public DataType getDataType() {
    return dataType;
  }

  /**
   * データ型を設定する.
   * 
   * @param dataType データ型
   */
  public void setDataType(DataType dataType) {
    this.dataType = dataType;
  }

  /**
   * データ型をViewとして表す文字列を返す. {@link DataType}のtoStringと異なり、多言語化されている.
   * 
   * @return データ型文字列
   */
  public String getDataTypeForView() {
    // Looks up a localized label keyed by the enum name, for example
    // "label.ProcessData.Type.STRING", in the current context's message source and locale.
    MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext()
        .getApplicationContext();
    Locale locale = QbpmConfiguration.getLocale();
    try {
      return messageSource.getMessage(
          "label.ProcessData.Type." + dataType.toString(), null, locale);
    } catch (NoSuchMessageException e) {
      log.info("cannot find data type label message.", e);
      // With no label defined, the bare enum name is returned.
      return dataType.toString();
    }
  }

  /**
   * サブ種類を返す.
   * 
   * @return サブ種類
   */
  public SubType getSubType() {
    return subType;
  }

  /**
   * サブ種類を設定する.
   * 
   * @param subType サブ種類
   */
  public void setSubType(SubType subType) {
    this.subType = subType;
  }

  /**
   * サブ種類をViewとして表す文字列を返す. {@link SubType}のtoStringと異なり、多言語化されている.
   * 
   * @return サブ種類文字列
   */
  public String getSubTypeForView() {
    // When there is no sub type, or no label is found for it, the result is "-".
    if (subType != null) {
      MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext()
          .getApplicationContext();
      Locale locale = QbpmConfiguration.getLocale();
      try {
        return messageSource.getMessage(
            "label.ProcessData.SubType." + subType.toString(), null, locale);
      } catch (NoSuchMessageException e) {
        log.info("cannot find data sub-type label message.", e);
        return "-";
      }
    }
    return "-";
  }

  /**
   * フォーム種類を返す.
   * 
   * @return フォーム種類
   */
  public FormType getFormType() {
    return formType;
  }

  /**
   * フォーム種類を設定する.
   * 
   * @param formType フォーム種類
   */
  public void setFormType(FormType formType) {
    this.formType = formType;
  }

  /**
   * 文字列のバリデーションを返す.
   * 
   * @return 文字列のバリデーション
   */
  public String getValidation() {
    return validation;
  }

  /**
   * 文字列のバリデーションを設定する.
   * 
   * @param validation 文字列のバリデーション
   */
  public void setValidation(String validation) {
    this.validation = validation;
    this.validationRule = null; // 再度gettingしたときにXMLから取得.
  }

  /**
   * 文字列のバリデーションルールを返す.
   * 
   * @return 文字列のバリデーションルール
   * @throws ParseException バリデーションが規定どおりにフォーマットされていないとき発生
   */
  public ValidationRule getValidationRule() throws ParseException {
    // A null or blank validation yields null and nothing is cached, so each call checks again.
    if (validationRule == null && validation != null
        && StringUtils.isBlank(validation) == false) {
      // A malformed string raises ParseException to the caller and leaves the cache null.
      validationRule = (ValidationRule) QbpmConfiguration
          .getApplicationContext().getBean(FlowConditionRuleArchiver.class)
          .unmarshal(this.validation);
    }
    return validationRule;
  }

  /**
   * 詳細な情報を返す.
   * 
   * @return 詳細な情報
   */
  @XmlElementRefs({@XmlElementRef(type = BasicDetail.class),
      @XmlElementRef(type = SimpleSelectDetail.class),
      @XmlElementRef(type = ProcessDataSelectDetail.class),
      @XmlElementRef(type = HttpSelectDetail.class),
      @XmlElementRef(type = StringDetail.class),
      @XmlElementRef(type = DecimalDetail.class),
      @XmlElementRef(type = ListDetail.class)})
  public ProcessDataDefinitionDetail getDetail() {
    // Parses only on the first call after loading or after a cleared detail. Later calls return
    // the same cached object.
    if (detail == null && detailXml != null) {
      // XMLから情報を読み出す
      try {
        detail = QbpmConfiguration
            .getApplicationContext()
            .getBean(ProcessDataDefinitionDetailJaxbParser.class)
            .unmarshal(detailXml);
      } catch (ParseException e) {
        // Parse failures come out as an unchecked IllegalArgumentException, so callers of this
        // getter need no checked handling.
        throw new IllegalArgumentException(e);
      }
    }
    return detail;
  }

  /**
   * 詳細な情報を設定する.
   * 
   * @param selectDetail 詳細な情報
   */
  public void setDetail(ProcessDataDefinitionDetail selectDetail) {
    this.detail = selectDetail;
    // Clearing the detail also clears the stored XML, so getDetail cannot rebuild the old value
    // later.
    if (selectDetail == null) {
      this.detailXml = null;
      return;
    }

    try {
      // Serializes straight away so that detailXml matches the object just set. If serialization
      // fails, detail is already replaced while detailXml keeps its old text.
      detailXml = QbpmConfiguration.getApplicationContext()
          .getBean(ProcessDataDefinitionDetailJaxbParser.class)
          .marshal(selectDetail);
    } catch (ParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * XMLで表現された詳細な情報を返す. getDetailと異なり、XMLからの変換は行わない.
   * 
   * @return XMLで表現された詳細な情報、設定されていない場合はnull
   */
  public String getDetailXml() {
    return detailXml;
  }

  /**
   * インスタンス作成時の初期値を取得する.
   * 
   * @return インスタンス作成時の初期値
   */
  public String getInitValue() {
    return initValue;
  }

  /**
   * インスタンス作成時の初期値を設定する.
   * 
   * @param initValue インスタンス作成時の初期値
   */
  public void setInitValue(String initValue) {
    this.initValue = initValue;
  }

  /**
   * descriptionを返す.
   * 
   * @return description
   */
  public String getDescription() {
    return description;
  }

  /**
   * 説明文を設定する.
   * 
   * @param description 説明文
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * フォーム上のカラム数を取得する.
   * 
   * @return フォーム上のカラム数
   */
  public Integer getColumns() {
    return getColumns(this.columns);
  }

  /**
   * フォーム上のカラム数を取得する.
   * 
   * @param columns カラム数
   * @return フォーム上のカラム数
   */
  public static Integer getColumns(Integer columns) {
    // Example: 3 and null both give 1, while 2 and 4 are returned unchanged.
    if (columns == null) {
      return DEFAULT_COLUMNS;
    }
    if (columns != 1 && columns != 2 && columns != 4) {
      return DEFAULT_COLUMNS;
    }
    return columns;
  }

  /**
   * フォーム上のカラム数を設定する.
   * 
   * @param columns カラム数
   */
  public void setColumns(Integer columns) {
    this.columns = columns;
  }

  /**
   * noteを返す.
   * 
   * @return note
   */
  public String getNote() {
    return note;
  }

  /**
   * noteを設定する.
   * 
   * @param note note
   */
  public void setNote(String note) {
    this.note = note;
  }

  /**
   * ProcessDataAccessibilitiesを返す.
   * 
   * @return processDataAccessibilities
   */
  public List<ProcessDataAccessibility> getProcessDataAccessibilities() {
    return processDataAccessibilities;
  }

  /**
   * ProcessDataAccessibilitiesを設定する.
   * 
   * @param processDataAccessibilities ProcessDataAccessibilities
   */
  public void setProcessDataAccessibilities(
      List<ProcessDataAccessibility> processDataAccessibilities) {
    this.processDataAccessibilities = processDataAccessibilities;
  }

  public List<SelectItem> findSelectItems() {
    // Creates and keeps an empty list so that callers can always iterate over the result or add to
    // it.
    if (selectItems == null) {
      selectItems = new ArrayList<SelectItem>();
    }
    return selectItems;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persist() {
    // Hands this entity to the current context for saving.
    QbpmConfiguration.getCurrentQbpmContext().persist(this);
  }

  /**
   * Numberは負数ではないかどうか.
   * 
   * @return Numberが正しく設定されているかどうか
   */
  public boolean isNumberAllocated() {
    // Example: -1 and null give false, while 0 and 5 give true.
    if (this.processDataDefinitionNumber == null
        || this.processDataDefinitionNumber < 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Remaps the definition id referenced by a data-select detail using definitionMap, which is
   * keyed by the old referenced id. The new value is the id of the mapped definition, or null when
   * there is no mapping. The entity is saved only when such a detail is found. Details of any
   * other type are left unchanged.
   */
  public void resetReferenceId(Map<Long, ProcessDataDefinition> definitionMap)
      throws ParseException {

    /*
     * replace the referenced definition id with the id of the mapped
     * definition, or clear it when no mapping exists.
     */
    boolean needPersist = false;
    if (getDetail() instanceof ProcessDataSelectDetail) {
      // The second getDetail call returns the object already cached by the first, so aDetail is
      // the same instance that is held in detail.
      ProcessDataSelectDetail aDetail = (ProcessDataSelectDetail) getDetail();
      Long definitionId = aDetail.getDefinitionId();
      // Without a reference there is nothing to remap, and the method returns without saving.
      if (definitionId == null) {
        return;
      }

      // Example: with a reference of 10 and a map entry from 10 to a definition with id 42, the
      // reference becomes 42. With no entry for 10, it becomes null.
      if (definitionMap.containsKey(definitionId)) {
        aDetail.setDefinitionId(definitionMap.get(definitionId).getId());
      } else {
        aDetail.setDefinitionId(null);
      }
      // Re-serializes the changed detail so that the persisted detailXml reflects the new id
      // before persist runs.
      setDetail(aDetail);
      needPersist = true;
    }

    if (needPersist) {
      persist();
    }

  }

  /**
   * ProcessDataDefinition間の比較
   * 
   * @return -1, 0, 1
   */
  @Override
  public int compareTo(ProcessDataDefinition o) {

    // form-only data types come first, ordered by id
    if (this.dataType.isFormOnly() && o.getDataType().isFormOnly()) {
      // When both sides are form-only, only their ids decide the order.
      return this.id.compareTo(o.getId());
    } else if (this.dataType.isFormOnly()) {
      return -1;
    } else if (o.getDataType().isFormOnly()) {
      return 1;
    }

    // For other types, the absolute definition number is compared first. Example: numbers -3 and 2
    // compare as 3 against 2, so the -3 definition sorts after. Ids break ties.
    return new CompareToBuilder()
        .append(Math.abs(this.getProcessDataDefinitionNumber()),
            Math.abs((o.getProcessDataDefinitionNumber())))
        .append(id, o.id).toComparison();
  }

  @Override
  public boolean equals(Object obj) {
    // Two definitions are equal exactly when compareTo returns 0, so equality follows the sorting
    // rules above and not just the id.
    if (obj instanceof ProcessDataDefinition == false) {
      return false;
    }

    if (this.compareTo((ProcessDataDefinition) obj) == 0) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Hashes the definition number only, and returns 0 when that number is null.
    if (this.processDataDefinitionNumber == null) {
      return 0;
    } else {
      return this.processDataDefinitionNumber.hashCode();
    }
  }

  @Override
  public String toString() {
    // Includes the id, name, data type and the owning process model.
    return Objects.toStringHelper(this).add("id", id).add("name", name)
        .add("dataType", dataType).add("processModel", processModel).toString();
  }
}
