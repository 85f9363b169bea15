/*
 * Maps one lane of a process model to a database row and to XML, keeping its allocation rules both
 * as a marshalled string in allocationRule and as a parsed RootAllocationRule tree cached beside
 * it. getRootAllocationRule parses the string on first use through the AllocationRuleArchiver bean
 * and keeps the result, and setAllocationRule drops that cache so the next read parses again.
 * findAllocationRules walks the cached tree with a visitor and collects the rules of one type.
 * resetReferenceId uses it during import to rewrite the swimlane and process data definition ids
 * in those rules through the given maps, marshals the edited tree back into the string and
 * persists. equals and hashCode follow the database id.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.archiver.AllocationRuleArchiver;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.allocation.AbstractSwimlaneRule;
import com.pelvirio.bpms.core.model.allocation.AllocationRule;
import com.pelvirio.bpms.core.model.allocation.AllocationRuleVisitor;
import com.pelvirio.bpms.core.model.allocation.DesignationByProcessDataRule;
import com.pelvirio.bpms.core.model.allocation.RootAllocationRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * プロセス内に存在する各担当レーン
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@Table(name = "swimlane")
public class Swimlane
		implements Persistable, Graphicable, Serializable {

	/**
	 * Kept out of XML as a field; it reaches XML only as the string attribute produced by
	 * getXmlId.
	 */
	@XmlTransient
	@Id
	@GeneratedValue
	private Long id;

	@XmlTransient
	@ManyToOne(targetEntity = ProcessModel.class)
	@JoinColumn(name = "process_model_id", referencedColumnName = "id", nullable = false)
	private ProcessModel processModel;

	@Column(nullable = false, length = 1000)
	private String name;

	/**
	 * マーシャリングのために以下のフィールドが必要
	 */
	@XmlElement(name = "allocation-rule")
	@Column(name = "allocation_rule", nullable = false, length = 1000000)
	private String allocationRule;

	/**
	 * Defaults to NORMAL; with no EnumType given, the column holds the constant's ordinal.
	 */
	@XmlElement(name = "swimlane-type")
	@Column(name = "swimlane_type", nullable = false)
	@Enumerated
	private Type swimlaneType = Type.NORMAL;

	@XmlType(name = "swimlane-type")
	@XmlEnum
	public static enum Type {
		/**
		 * XML uses the explicit values "0" and "1", but the database column stores ordinals, so
		 * reordering or inserting constants changes what existing rows mean while XML stays the
		 * same.
		 */
		@XmlEnumValue("0")
		NORMAL, @XmlEnumValue("1")
		TEAM
	};

	// XML 上の ID は id の文字列表現
	@XmlAttribute(name = "id")
	@XmlID
	public String getXmlId() {
		// Null while the lane has no id yet, so an unsaved lane has no XML id.
		return id != null ? id.toString() : null;
	}

	public void setXmlId(String xmlId) {
		// Long.valueOf throws NumberFormatException for null or non-numeric text, so an XML id
		// must be a decimal number.
		this.id = Long.valueOf(xmlId);
	}

	/**
	 * マーシャリングのために以下のフィールドが必要
	 */
	@Column(length = 8000)
	private String note;

	/**
	 * Parsed form of allocationRule, stored neither in the database nor in XML; null means not
	 * parsed yet or invalidated by setAllocationRule.
	 */
	@XmlTransient
	@Transient
	private RootAllocationRule rootAllocationRule = null;

	/**
	 * Both lists are the inverse side of the swimlane field in Node and GraphEntity; deleting this
	 * lane cascades the delete to them.
	 */
	@XmlTransient
	@OneToMany(targetEntity = Node.class, mappedBy = "swimlane", cascade = CascadeType.REMOVE)
	private List<Node> nodes;

	@XmlTransient
	@OneToMany(targetEntity = GraphEntity.class, mappedBy = "swimlane", cascade = CascadeType.REMOVE)
	private List<GraphEntity> graphEntities;

	@Override
	public Long getId() {
		return id;
	}

	// setter
	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getSwimlaneType() {
		return swimlaneType;
	}

	public void setSwimlaneType(Type swimlaneType) {
		this.swimlaneType = swimlaneType;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setRootAllocationRule(RootAllocationRule rootAllocationRule) {
		this.rootAllocationRule = rootAllocationRule;
	}

	public ProcessModel getProcessModel() {
		return processModel;
	}

	public void setProcessModel(ProcessModel processModel) {
		this.processModel = processModel;
	}

	public String getAllocationRule() {
		return allocationRule;
	}

	public RootAllocationRule getRootAllocationRule() throws ParseException {
		// Parses only on the first call after load or after setAllocationRule; later calls return
		// the same tree object, so edits made to it are kept until marshalAllocationRuleObject
		// writes them back.
		if (rootAllocationRule == null) {
			rootAllocationRule = QbpmConfiguration.getApplicationContext()
					.getBean(AllocationRuleArchiver.class)
					.unmarshal(allocationRule);
		}
		return rootAllocationRule;
	}

	/**
	 * Each rule the visitor receives is cast to clazz; a ClassCastException means the rule is of
	 * another type, and the rule is skipped. For example, asking for AbstractSwimlaneRule from a
	 * tree holding one such rule and one DesignationByProcessDataRule returns a list of one. The
	 * list follows visit order and is empty when nothing matches.
	 */
	public <T extends AllocationRule> List<T> findAllocationRules(final Class<T> clazz) throws ParseException {
		final List<T> rules = new ArrayList<T>();
		getRootAllocationRule().accept(new AllocationRuleVisitor() {
			@Override
			public void execute(AllocationRule rule) {
				// 指定型でないルールは読み飛ばす
				try {
					T tRule = clazz.cast(rule);
					rules.add(tRule);
				} catch (ClassCastException e) {
				}
			}
		});
		return rules;
	}

	public void setAllocationRule(String allocationRule) {
		this.allocationRule = allocationRule;
		// Drops the cached tree so getRootAllocationRule cannot return rules parsed from the old
		// string.
		this.rootAllocationRule = null;
	}

	// for importing process model
	public void resetReferenceId(
			Map<Long, Swimlane> swimlaneMap,
			Map<Long, ProcessDataDefinition> definitionMap) throws ParseException {
		// Stays false when the rules contain no swimlane or data rules, and then nothing is
		// marshalled or saved.
		boolean needPersist = false;
		for (AbstractSwimlaneRule swimlaneRule : findAllocationRules(AbstractSwimlaneRule.class)) {
			// An id missing from the map aborts the import with ParseException before anything is
			// marshalled or persisted.
			if (swimlaneMap.containsKey(swimlaneRule.getSwimlaneId()) == false) {
				throw new ParseException("swimlane not found");
			}
			// Maps the old id from the imported file to the new lane's id, e.g. a rule naming lane
			// 5 with swimlaneMap {5 → lane whose id is 42} is rewritten to 42.
			swimlaneRule.setSwimlaneId(swimlaneMap.get(swimlaneRule.getSwimlaneId()).getId());
			needPersist = true;
		}
		for (DesignationByProcessDataRule dataRule : findAllocationRules(DesignationByProcessDataRule.class)) {
			if (definitionMap.containsKey(dataRule.getProcessDataDefinitionId()) == false) {
				throw new ParseException("process data definition not found");
			}
			dataRule.setProcessDataDefinitionId(
					definitionMap.get(
							new Long(dataRule.getProcessDataDefinitionId())).getId());
			needPersist = true;
		}
		// Marshalling comes before persist so the stored string reflects the rewritten ids in the
		// cached tree.
		if (needPersist) {
			marshalAllocationRuleObject();
			persist();
		}
	}

	private void marshalAllocationRuleObject() throws ParseException {
		// With no parsed tree there is nothing to write back, and the existing string is kept.
		if (rootAllocationRule != null) {
			this.allocationRule = QbpmConfiguration.getApplicationContext()
					.getBean(AllocationRuleArchiver.class)
					.marshal(this.rootAllocationRule);
		}
	}

	public List<Node> getNodes() {
		return nodes;
	}

	public void setNodes(List<Node> nodes) {
		this.nodes = nodes;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public void persist() {
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

	/**
	 * Not stored in the database but written to XML as the "graph" element.
	 */
	@XmlElement(name = "graph")
	@Transient
	private GraphEntity currentGraphEntity = null;

	@Override
	public GraphEntity getCurrentGraphEntity() {
		return this.currentGraphEntity;
	}

	@Override
	public void setCurrentGraphEntity(GraphEntity graphEntity) {
		this.currentGraphEntity = graphEntity;
	}

	@Override
	public boolean equals(Object obj) {
		// An unsaved lane with a null id equals only itself; saved lanes are equal when their ids
		// match.
		if (this == obj)
			return true;
		if ((obj instanceof Swimlane) == false)
			return false;
		Long objId = ((Swimlane) obj).id;
		if (this.id == null) {
			return false;
		} else {
			return this.id.equals(objId);
		}
	}

	@Override
	public int hashCode() {
		// Without an id this falls back to the identity hash, so the value changes once an id is
		// assigned.
		if (id != null) {
			return id.hashCode();
		} else {
			return super.hashCode();
		}
	}
}
