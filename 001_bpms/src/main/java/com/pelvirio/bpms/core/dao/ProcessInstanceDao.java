/*
 * Extends GenericJpaDao for ProcessInstance with lookups by ProcessModel, counts, and a family of
 * search queries. Every search method takes a ProcessModelInfo and a Collection of
 * ProcessInstance.State values. All but findByInstanceStringTest also take a process data
 * definition number. They differ by the trailing criterion: a String, a BigDecimal, a Long, a pair
 * of Strings, a Date range, or nothing for the Empty and NotEmpty forms.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface ProcessInstanceDao extends
		GenericJpaDao<ProcessInstance, Long> {
	
	List<ProcessInstance> findByProcessModel(ProcessModel processModel);

	/**
	 * Takes one State, whereas the count and search methods take a Collection of states.
	 */
	List<ProcessInstance> findByProcessModelAndState(ProcessModel processModel, ProcessInstance.State state);

	/**
	 * あるユーザーが関与する プロセスインスタンスを取得する
	 * 
	 * @param quserId
	 * @param processModelId
	 */
	ProcessInstance queryInvolved(Long quserId, Long processModelId);

	Long queryCountByStates(Collection<ProcessInstance.State> states);
	
	Long queryCountAll();

	/**
	 * Unlike the other search methods it takes no process data definition number, only the model
	 * info, the states and a query string.
	 */
	List<ProcessInstance> findByInstanceStringTest(ProcessModelInfo processModelInfo,			
			Collection<ProcessInstance.State> states, String query);
	
	//search functions for all types of PDD
	
	List<ProcessInstance> findByInstanceString(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states, String query);

	List<ProcessInstance> findByInstanceStringEmpty(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states);
	
	List<ProcessInstance> findByInstanceStringNotEmpty(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states);
			
	/**
	 * One of three BigDecimal comparisons, Equals, GreaterEquals and LessEquals, each taking a
	 * single bound value.
	 */
	List<ProcessInstance> findByInstanceDecimalEquals(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, BigDecimal bigDecimal);

	List<ProcessInstance> findByInstanceDecimalGreaterEquals(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, BigDecimal bigDecimal);
	
	List<ProcessInstance> findByInstanceDecimalLessEquals(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, BigDecimal bigDecimal);
	
	
	/**
	 * The Long variants use the singular Equal, GreaterEqual and LessEqual in their names, unlike
	 * the Decimal and Currency families.
	 */
	List<ProcessInstance> findByInstanceLongEqual(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Long query);

	List<ProcessInstance> findByInstanceLongGreaterEqual(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Long query);

	List<ProcessInstance> findByInstanceLongLessEqual(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Long query);
	
	/**
	 * Currency comparisons take a Long value rather than a BigDecimal, so the amount is passed as
	 * a whole number.
	 */
	List<ProcessInstance> findByInstanceCurrencyEquals(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Long query);
	
	List<ProcessInstance> findByInstanceCurrencyGreaterEquals(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Long query);

	List<ProcessInstance> findByInstanceCurrencyLessEquals(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Long query);
	
	
	
			
	/**
	 * Takes two strings, a query and an option, whereas the single and multiple select variants
	 * take a Long.
	 */
	List<ProcessInstance> findByInstanceSelect(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, String query, String option);
	
	
	List<ProcessInstance> findByInstanceSingleSelect(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Long query);

	List<ProcessInstance> findByInstanceMultipleSelect(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Long query);

	
	/**
	 * Takes both ends of the range as java.util.Date; the Datetime variant below has the same
	 * signature.
	 */
	List<ProcessInstance> findByInstanceDateBetween(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Date dateFrom, Date dateTo);

	List<ProcessInstance> findByInstanceDatetimeBetween(
			ProcessModelInfo processModelInfo, Long processDataDefinitionNumber,
			Collection<ProcessInstance.State> states, Date dateFrom, Date dateTo);

	
	/**
	 * This method and findByInstanceFile2 have identical signatures with a String query, so only
	 * the name tells them apart.
	 */
	List<ProcessInstance> findByInstanceFile(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states, String query);

	List<ProcessInstance> findByInstanceFile2(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states, String query);
	
	/**
	 * The Quser criterion is passed as a Long rather than as a Quser entity.
	 */
	List<ProcessInstance> findByInstanceQuser(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states, Long query);
	
	/**
	 * The Discussion trio mirrors the String trio: a query-string form, then Empty and NotEmpty
	 * forms with no value argument.
	 */
	List<ProcessInstance> findByInstanceDiscussion(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states, String query);
	
	List<ProcessInstance> findByInstanceDiscussionEmpty(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states);
	
	List<ProcessInstance> findByInstanceDiscussionNotEmpty(ProcessModelInfo processModelInfo,
			Long processDataDefinitionNumber, Collection<ProcessInstance.State> states);

}
