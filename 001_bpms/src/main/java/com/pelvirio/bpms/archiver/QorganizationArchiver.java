/*
 * Turns users, groups and memberships into one qorganization XML string with JAXB. Both marshall
 * methods build a private Qorganization holder, fill it, and marshal it through the single
 * Marshaller created in the constructor. The one-argument form builds the group and user lists
 * from the memberships alone. The three-argument form adds any group or user that a membership
 * names to the lists passed in. The output lists groups first, then users, then memberships, each
 * inside its own wrapper element.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class QorganizationArchiver {
	private static final Log log = LogFactory.getLog(QorganizationArchiver.class);

	/**
	 * Both marshall methods share this marshaller, and JAXB marshallers are not thread-safe, so
	 * both methods are synchronized on this instance.
	 */
	private Marshaller marshaller;

	public QorganizationArchiver() throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(Qorganization.class);
		marshaller = context.createMarshaller();
	}

	public synchronized String marshall(List<Membership> memberships)
			throws JAXBException {

		Qorganization qorganization = new Qorganization();
		// The group and user lists start empty here, so the XML holds only the groups and users
		// that appear in some membership.
		qorganization.set(memberships);

		StringWriter writer = new StringWriter();
		marshaller.marshal(qorganization, writer);
		return writer.toString();
	}

	public synchronized String marshall(List<Qgroup> qgroups,
			List<Quser> qusers, List<Membership> memberships)
			throws JAXBException {

		Qorganization qorganization = new Qorganization();
		// The qgroups and qusers lists passed in are kept by reference and get entries added, so
		// callers see those lists grow.
		qorganization.set(qusers, qgroups, memberships);

		StringWriter writer = new StringWriter();
		marshaller.marshal(qorganization, writer);
		return writer.toString();
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "qorganization")
	@XmlType(propOrder = { "qgroups", "qusers", "memberships" })
	private static class Qorganization {

		@XmlElementWrapper(name = "qgroups")
		@XmlElementRef(type = Qgroup.class)
		private List<Qgroup> qgroups;

		@XmlElementWrapper(name = "qusers")
		@XmlElementRef(type = Quser.class)
		private List<Quser> qusers;

		@XmlElementWrapper(name = "memberships")
		@XmlElementRef(type = Membership.class)
		private List<Membership> memberships;

		public void set(List<Quser> qusers, List<Qgroup> qgroups,
				List<Membership> memberships) {
			this.qgroups = qgroups;
			this.qusers = qusers;
			setMemberships(memberships);
		}

		public void set(List<Membership> memberships) {

			qgroups = new ArrayList<Qgroup>();
			qusers = new ArrayList<Quser>();

			setMemberships(memberships);
		}

		// Memberships must be non-null. Duplicates are skipped by contains, that is, by equals:
		// two memberships in one group give a single qgroups entry.
		private void setMemberships(List<Membership> memberships) {
			this.memberships = memberships;
			for (Membership membership : memberships) {
				if (!qgroups.contains(membership.getQgroup())) {
					qgroups.add(membership.getQgroup());
				}
				if (!qusers.contains(membership.getQuser())) {
					qusers.add(membership.getQuser());
				}
			}
		}
	}

}
