package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.OfferedQuser;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

/**
 * Queries combine user, process instance, workitem and activity; the remove methods return a
 * count.
 */
public interface OfferedQuserDao extends GenericJpaDao<OfferedQuser, Long> {

	List<OfferedQuser> findByProcessInstance(ProcessInstance processInstance);
	
	List<OfferedQuser> findByWorkitem(Workitem workitem);

	/**
	 * Takes only the user, so the result is not limited to one instance or workitem.
	 */
	List<OfferedQuser> findByQuser(Quser quser);
	
	List<OfferedQuser> findByQuserAndProcessInstance(Quser quser, ProcessInstance processInstance);
	
	List<OfferedQuser> findByQuserAndWorkitem(Quser quser, Workitem workitem);

	List<OfferedQuser> findByQuserAndProcessInstanceAndActivity(Quser quser,
			ProcessInstance processInstance, Activity activity);
	
	List<OfferedQuser> findByProcessInstanceAndActivity(ProcessInstance processInstance,
			Activity activity);

	/**
	 * 
	 * @param processInstance
	 * @return number of removed entities
	 */
	Integer removeByProcessInstance(ProcessInstance processInstance);
	
	/**
	 * 
	 * @param workitem
	 * @return number of removed entities
	 */
	Integer removeByWorkitem(Workitem workitem);
	
	/**
	 * 
	 * @param quser
	 * @return number of removed entities
	 */
	Integer removeByQuser(Quser quser);

	/**
	 * 
	 * @param qgroup
	 * @return number of removed entities
	 */
	Integer removeByQgroup(Qgroup qgroup);
	
	/**
	 * 
	 * @param membership
	 * @return number of removed entities
	 */
	Integer removeByMembership(Membership membership);	
	
}
