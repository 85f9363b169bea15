/*
 * Holds one revision of a process model as a JPA entity that is also marshalled to XML. It carries
 * the revision's swimlanes, nodes, flows and process data definitions, along with audit and
 * activation fields. Only members with XML annotations are exported, in the propOrder sequence, so
 * ids, the owning ProcessModelInfo and the audit fields stay in the database only. Properties are
 * stored as an XML string and parsed on demand into a cached PropertiesMap, using parser and
 * adapter beans from the Spring application context. Nodes and flows are exposed as a
 * DirectedGraph, and a ProcessModelEventHandler is told after each committed insert, update or
 * delete.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.archiver.property.PropertiesMapAdapter;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.graph.DirectedGraph;
import com.pelvirio.bpms.core.model.observer.ProcessModelEventHandler;
import com.pelvirio.bpms.core.parser.processmodel.PropertiesMapParser;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.context.MessageSource;

/**
 * <pre>
 * ProcessModel ノード、フロー、スイムレーンなどの定義を含むプロセスモデル本体
 * プロセスモデルの実体
 * １リビジョンのデータ
 * </pre>
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement
@XmlType(propOrder = { "initTitle", "titleDescription", "titleColumns",
		"processDataDefinitions", "swimlanes", "nodes", "flows", "properties",
		"graphicConfig", "pddNumberSequence" })
@Entity
@Table(name = "process_model")

public class ProcessModel implements Persistable, DirectedGraph, Serializable {

	// The literal is split on spaces into "$Rev:", "15577" and "$", and index 1 is parsed, giving
	// 15577. If that token is not a number, class initialisation fails with a
	// NumberFormatException.
	private static final long serialVersionUID = Long.parseLong((
			"$Rev: 15577 $").split(" ")[1]);

	@XmlTransient
	@Id
	@GeneratedValue
	private Long id;

	@XmlTransient
	@ManyToOne(targetEntity = ProcessModelInfo.class)
	@JoinColumn(name = "process_model_info_id", referencedColumnName = "id", nullable = false)
	private ProcessModelInfo processModelInfo;

	// Zero for a new revision; a negative value marks the revision still being edited (see
	// isCreatingVersion).
	@XmlAttribute
	@Column(nullable = false)
	private Long version = 0L;

	@XmlElement(name = "init-title")
	@Column(name = "init_title", length = 8000)
	private String initTitle;

	@XmlElement(name = "title-description")
	@Column(name = "title_description", length = 1000000)
	private String titleDescription;

	@XmlElement(name = "title-columns")
	@Column(name = "title_columns")
	private Integer titleColumns;

	// Non-null flag, false until set; ProcessModelInfo.hasActiveProcessModel reads it from the
	// latest revision.
	@XmlTransient
	@Column(nullable = false)
	private Boolean state = Boolean.FALSE;

	@XmlTransient
	@Column(name = "update_quser_id")
	private Long updateQuserId;

	@XmlTransient
	@Column(name = "update_quser_name", length = 1000)
	private String updateQuserName;

	@XmlTransient
	@Column(name = "update_datetime")
	private Timestamp updateDatetime;

	@XmlTransient
	@Column(name = "activate_quser_id")
	private Long activateQuserId;

	@XmlTransient
	@Column(name = "activate_quser_name", length = 1000)
	private String activateQuserName;

	@XmlTransient
	@Column(name = "activate_datetime")
	private Timestamp activateDatetime;

	@XmlTransient
	@Column(nullable = false)
	private Boolean valid = Boolean.FALSE;

	// Persisted form of properties; getProperties parses it, and setProperties rewrites it from
	// the map.
	@XmlTransient
	@Column(name = "properties", length = 1000000)
	private String propertiesXml;

	@XmlElement(name = "graphic-config")
	@Column(name = "graphic_config", length = 1000000)
	private String graphicConfig;

	// Stored and exported with the model, starting at zero; this class only reads and writes it.
	@XmlElement(name = "pdd-number-sequence")
	@Column(name = "pdd_number_sequence")
	private Long pddNumberSequence = 0L;

	// In-memory cache of propertiesXml; it is not persisted, so it is null again on each freshly
	// loaded instance.
	@Transient
	private PropertiesMap properties;

	// Exported as the "properties" element through PropertiesMapAdapter, because the field itself
	// is transient.
	@XmlElement(name = "properties")
	@XmlJavaTypeAdapter(value = PropertiesMapAdapter.class)
	public PropertiesMap getProperties() throws ParseException {
		// Parses only when the cache is empty and XML exists. The result is kept, so later calls
		// return the same map without reparsing, and null comes back when neither is set.
		if ((properties == null) && (propertiesXml != null)) {
			PropertiesMapParser parser = QbpmConfiguration
					.getApplicationContext().getBean("propertiesMapParser",
							com.pelvirio.bpms.core.parser.processmodel.PropertiesMapParser.class);
			PropertiesMapAdapter adapter = QbpmConfiguration
					.getApplicationContext().getBean("propertiesMapAdapter",
							PropertiesMapAdapter.class);
			properties = adapter.unmarshal(parser.unmarshal(propertiesXml));
		}
		return properties;
	}

	// Sets the cache and the XML together so that getProperties and the database see the same
	// content.
	public void setProperties(PropertiesMap properties) throws ParseException {
		this.properties = properties;

		PropertiesMapParser parser = QbpmConfiguration
				.getApplicationContext().getBean("propertiesMapParser",
						com.pelvirio.bpms.core.parser.processmodel.PropertiesMapParser.class);
		PropertiesMapAdapter adapter = QbpmConfiguration
				.getApplicationContext().getBean("propertiesMapAdapter",
						PropertiesMapAdapter.class);
		// The reverse of getProperties: the adapter turns the map into the parser's form, and the
		// parser writes the string.
		propertiesXml = parser.marshal(adapter.marshal(properties));
	}

	// Removing the model also removes its swimlanes; flows, process data definitions and activity
	// form designs cascade the same way, while nodes and process instances do not.
	@XmlElementWrapper(name = "swimlanes")
	@XmlElement(name = "swimlane")
	@OneToMany(targetEntity = Swimlane.class, mappedBy = "processModel", cascade = CascadeType.REMOVE)
	private List<Swimlane> swimlanes = new ArrayList<Swimlane>();

	// An @OrderBy with no value sorts by primary key, so nodes load in id order.
	@XmlElementWrapper(name = "nodes")
	@XmlElement(name = "node")
	@OneToMany(targetEntity = Node.class, mappedBy = "processModel")
	@OrderBy
	private List<Node> nodes = new ArrayList<Node>();

	@XmlElementWrapper(name = "flows")
	@XmlElement(name = "flow")
	@OneToMany(targetEntity = Flow.class, mappedBy = "processModel", cascade = CascadeType.REMOVE)
	private List<Flow> flows = new ArrayList<Flow>();

	@XmlElementWrapper(name = "process-data-definitions")
	@XmlElement(name = "process-data-definition")
	@OneToMany(targetEntity = ProcessDataDefinition.class, mappedBy = "processModel", cascade = CascadeType.REMOVE)
	@OrderBy
	private List<ProcessDataDefinition> processDataDefinitions = new ArrayList<ProcessDataDefinition>();

	// Instances started from this revision; they are not removed with it.
	@XmlTransient
	@OneToMany(targetEntity = ProcessInstance.class, mappedBy = "processModel")
	private List<ProcessInstance> processInstances;

	/**
	 * <pre>
	 * SQLでのみ使用
	 * </pre>
	 */
	@XmlTransient
	@OneToMany(targetEntity = ActivityFormDesign.class, mappedBy = "processModel", cascade = CascadeType.REMOVE)
	private List<ActivityFormDesign> activityFormDesigns;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public void setProcessModelInfo(ProcessModelInfo processModelInfo) {
		this.processModelInfo = processModelInfo;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	// For editing revisions this returns a leading space plus the localized
	// "label.ProcessModel.EditingVersion" text in parentheses, for example " (label)"; otherwise
	// it returns the plain number, for example version 3 gives "3".
	public String getVersionForView() {
		if (isCreatingVersion()) {
			MessageSource messageSource = QbpmConfiguration
					.getCurrentQbpmContext().getApplicationContext();
			Locale locale = QbpmConfiguration.getLocale();
			return new StringBuilder(" (").append(
					messageSource.getMessage(
							"label.ProcessModel.EditingVersion", null, locale))
					.append(")").toString();
		} else {
			return version.toString();
		}
	}

	// Any negative version counts, so -1 and -5 both mark an editing revision.
	public boolean isCreatingVersion() {
		return (version < 0);
	}

	public String getInitTitle() {
		return initTitle;
	}

	public void setInitTitle(String initTitle) {
		this.initTitle = initTitle;
	}

	public String getTitleDescription() {
		return titleDescription;
	}

	public void setTitleDescription(String titleDescription) {
		this.titleDescription = titleDescription;
	}

	// The stored value is passed through ProcessDataDefinition.getColumns rather than returned
	// raw, so the getter may differ from what the setter stored.
	public Integer getTitleColumns() {
		return ProcessDataDefinition.getColumns(titleColumns);
	}

	public void setTitleColumns(Integer titleColumns) {
		this.titleColumns = titleColumns;
	}

	public Boolean getState() {
		return state;
	}

	public void setState(Boolean state) {
		this.state = state;
	}

	public Long getUpdateQuserId() {
		return updateQuserId;
	}

	public void setUpdateQuserId(Long updateQuserId) {
		this.updateQuserId = updateQuserId;
	}

	public String getUpdateQuserName() {
		return updateQuserName;
	}

	public void setUpdateQuserName(String quserName) {
		this.updateQuserName = quserName;
	}

	public Timestamp getUpdateDatetime() {
		return updateDatetime;
	}

	public void setUpdateDatetime(Timestamp updateDatetime) {
		this.updateDatetime = updateDatetime;
	}

	public Long getActivateQuserId() {
		return activateQuserId;
	}

	public void setActivateQuserId(Long activateQuserId) {
		this.activateQuserId = activateQuserId;
	}

	public String getActivateQuserName() {
		return activateQuserName;
	}

	public void setActivateQuserName(String activateQuserName) {
		this.activateQuserName = activateQuserName;
	}

	public Timestamp getActivateDatetime() {
		return activateDatetime;
	}

	public void setActivateDatetime(Timestamp activateDatetime) {
		this.activateDatetime = activateDatetime;
	}

	public List<Swimlane> getSwimlanes() {
		return swimlanes;
	}

	public void setSwimlanes(List<Swimlane> swimlanes) {
		this.swimlanes = swimlanes;
	}

	public List<Flow> getFlows() {
		return flows;
	}

	public void setFlows(List<Flow> flows) {
		this.flows = flows;
	}

	@Override
	public List<Node> getNodes() {
		return nodes;
	}

	/**
	 * <pre>
	 * startNode, endNode を含まない
	 * </pre>
	 */
	public List<Node> getActivityNodes() {
		// Builds a new list, so changes to the result do not touch nodes; only nodes of type
		// ACTIVITY are kept.
		return Lists.newArrayList(Iterables.filter(nodes, new Predicate<Node>() {
			@Override
			public boolean apply(Node node) {
				if (node.getNodeType() == Node.Type.ACTIVITY) {
					return true;
				}
				return false;
			}
		}));
	}

	public void setNodes(List<Node> nodes) {
		this.nodes = nodes;
	}

	public List<ProcessDataDefinition> getProcessDataDefinitions() {
		return processDataDefinitions;
	}

	public void setProcessDataDefinitions(
			List<ProcessDataDefinition> processDataDefinitions) {
		this.processDataDefinitions = processDataDefinitions;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("pm[").append(id).append(" ver:")
				.append(version).append("]");
		if (processModelInfo != null) {
			sb.append(" ").append(processModelInfo.toString());
		}
		return sb.toString();
	}

	// Collects the current graphic entity of each swimlane, then each node, then each flow, in
	// that order, skipping any that return null.
	public List<GraphEntity> getCurrentGraphEntities() {
		List<GraphEntity> graphEntities = new ArrayList<GraphEntity>();
		for (Swimlane swimlane : swimlanes) {
			if (swimlane.getCurrentGraphEntity() != null) {
				graphEntities.add(swimlane.getCurrentGraphEntity());
			}
		}
		for (Node node : nodes) {
			if (node.getCurrentGraphEntity() != null) {
				graphEntities.add(node.getCurrentGraphEntity());
			}
		}
		for (Flow flow : flows) {
			if (flow.getCurrentGraphEntity() != null) {
				graphEntities.add(flow.getCurrentGraphEntity());
			}
		}
		return graphEntities;
	}

	// Flows serve as the graph's edges and getNodes supplies its vertices, so graph code walks
	// this model directly.
	@Override
	public Collection<Flow> getEdges() {
		return getFlows();
	}

	// Concatenates each node's flow conditions in node order; a node with none adds nothing.
	public List<FlowCondition> getFlowConditions() {
		List<FlowCondition> flowConditions = new ArrayList<FlowCondition>();
		for (Node node : getNodes()) {
			flowConditions.addAll(node.getFlowConditions());
		}
		return flowConditions;
	}

	public List<ProcessInstance> getProcessInstances() {
		return processInstances;
	}

	public void setProcessInstances(List<ProcessInstance> processInstances) {
		this.processInstances = processInstances;
	}

	public Boolean getValid() {
		return valid;
	}

	public void setValid(Boolean valid) {
		this.valid = valid;
	}

	public String getPropertiesXml() {
		return propertiesXml;
	}

	// Sets only the XML; an already cached map in properties is left as is, because getProperties
	// reparses only while that cache is null.
	public void setPropertiesXml(String propertiesXml) {
		this.propertiesXml = propertiesXml;
	}

	public Long getPddNumberSequence() {
		return pddNumberSequence;
	}

	public void setPddNumberSequence(Long pddNumberSequence) {
		this.pddNumberSequence = pddNumberSequence;
	}

	// Delegates to the current QbpmContext, so a context must be active when this is called.
	@Override
	public void persist() {
		QbpmConfiguration.getCurrentQbpmContext().persist(this);
	}

	// Runs after a committed insert, delete or update of this entity.
	@PostCommitInsert
	@PostCommitDelete
	@PostCommitUpdate
	public void afterCommit() {
		QbpmContext qbpmContext = QbpmConfiguration.getCurrentQbpmContext();
		// With no current context, for example outside a request, the event handler is skipped.
		if (qbpmContext != null) {
			ProcessModelEventHandler eventHandler = QbpmConfiguration
					.getApplicationContext().getBean(
							ProcessModelEventHandler.class);
			eventHandler.afterCommit(this);
		}
	}

}
