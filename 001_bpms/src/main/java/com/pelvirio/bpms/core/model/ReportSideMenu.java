/*
 * JPA entity linking one user to one process instance report as an entry in the report side menu,
 * with at most one row for each user and report pair.
 */
package com.pelvirio.bpms.core.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique constraint on both join columns makes a second insert of the same pair fail at the
 * database.
 */
@Entity
@Table(name = "report_side_menu", uniqueConstraints = { @UniqueConstraint(columnNames = {
		"quser_id", "process_instance_report_id" }) })
public class ReportSideMenu {
	private static final Logger log = LoggerFactory
			.getLogger(ReportSideMenu.class);

	// Stays null until the entity is persisted, when the provider assigns it.
	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne(targetEntity = Quser.class)
	@JoinColumn(name = "quser_id", referencedColumnName = "id")
	private Quser quser;

	@ManyToOne(targetEntity = ProcessInstanceReport.class)
	@JoinColumn(name = "process_instance_report_id", referencedColumnName = "id")
	private ProcessInstanceReport processInstanceReport;

	// JPA needs this no-argument constructor to instantiate rows when loading them.
	public ReportSideMenu() {
	}

	// Neither argument is checked for null here.
	public ReportSideMenu(Quser quser, ProcessInstanceReport processInstanceReport) {
		this.quser = quser;
		this.processInstanceReport = processInstanceReport;
	}

	public Quser getQuser() {
		return quser;
	}

	public ProcessInstanceReport getProcessInstanceReport() {
		return processInstanceReport;
	}
}
