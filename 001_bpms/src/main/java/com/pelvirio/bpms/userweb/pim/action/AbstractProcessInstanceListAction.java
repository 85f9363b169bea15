/*
 * Turns a process-instance search into a ProcessInstanceCriteria that list actions can use. A
 * request either supplies a serialized criteria string or does not. If it does, prepareCriteria
 * parses it, validates it and applies the sort parameters on top. If not, it builds a default
 * criteria and serializes it back into the criteria field. Either way both criteria and
 * criteriaObj are set afterward, so subclasses call prepareCriteria before reading them, and
 * processModelInfoId serves as an input and is then overwritten from the parsed criteria.
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.api.ListLimit;
import com.pelvirio.bpms.api.PositiveInteger;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria.SortDirection;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteriaParser;
import com.pelvirio.bpms.userweb.or.action.ListActionSupport;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractProcessInstanceListAction extends ListActionSupport {

	private static final Logger log = LoggerFactory.getLogger(AbstractProcessInstanceListAction.class);
	
	protected ProcessInstanceCriteriaParser parser = ProcessInstanceCriteriaParser.getInstance();
	@Autowired private EntryValidator entryValidator;
	
	protected String criteria = null;
	protected ProcessInstanceCriteria criteriaObj = null;
	
	/**
	 * -1 means no process model filter; newCriteria copies the id into the criteria only when it
	 * is zero or above.
	 */
	protected Long processModelInfoId = -1L;
	
	/**
	 * Both paging values stay strings so the annotations can reject bad input before a subclass
	 * parses them as integers.
	 */
	@PositiveInteger(message = "InvalidStart")
	protected String start = "0";
	@ListLimit(message = "InvalidLimit")
	protected String limit = "1";
	
	private static final String DEFAULT_SORT_PROPERTY = "processInstanceStartDatetime";
	/**
	 * Because sort and dir start non-blank and non-null, appendSortInfo replaces a parsed
	 * criteria's own ordering unless a setter clears them: criteria sorted by some other property
	 * ascending, sent with no sort parameters, ends up sorted by processInstanceStartDatetime
	 * descending.
	 */
	private String sort = DEFAULT_SORT_PROPERTY;
	private static final SortDirection DEFAULT_SORT_DIRECTION = SortDirection.DESC;
	private SortDirection dir = DEFAULT_SORT_DIRECTION;
	
	protected void prepareCriteria() throws ValidationException {
		if(criteria != null) {
			try {
				criteriaObj = parser.unmarshal(criteria);
				
				entryValidator.validate(criteriaObj);
				
			} catch (Exception e) {
				if(log.isWarnEnabled()) {
					log.warn(e.getMessage(), e);
				}
				// Any parse or validation failure is reported against the "criteria" field,
				// together with the raw input; a failed validation, which has no message, as Validation.
				throw new ValidationException(ErrorCode.Validation.name(),
						StringUtils.defaultString(e.getMessage(), ErrorCode.Validation.name()), "criteria", criteria);
				
			}
			
			appendSortInfo();
			
			// Replaces any id set from the request with the parsed criteria's value, which may be
			// null.
			processModelInfoId = criteriaObj.getProcessModelInfoId();
			
		} else {
			newCriteria();
			
			try {
				// Serializing the defaults keeps the criteria string available to the view; a
				// failure here becomes an Error rather than a validation message.
				criteria = parser.marshal(criteriaObj);
				
			} catch (ParseException e) {
				log.error(e.getMessage(), e);
				throw new Error(e);
				
			}
			
		}
		
	}
	
	private void newCriteria() {
		criteriaObj = new ProcessInstanceCriteria();
		
		if (processModelInfoId != null && processModelInfoId >= 0) {
			criteriaObj.setProcessModelInfoId(processModelInfoId);
		}
		
		criteriaObj.setSortProperty(DEFAULT_SORT_PROPERTY);
		criteriaObj.setSortDirection(DEFAULT_SORT_DIRECTION);
		
	}
	
	private void appendSortInfo() {
		if(StringUtils.isNotBlank(sort)) {
			criteriaObj.setSortProperty(sort);
		}
		if(dir != null) {
			criteriaObj.setSortDirection(dir);
		}
		
	}
	
	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}
	
	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}
	
	public String getCriteria() {
		return criteria;
	}
	
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
	
	public void setSort(String sort) {
		this.sort = sort;
	}
	
	public void setDir(SortDirection dir) {
		this.dir = dir;
	}
	
	public void setStart(String start) {
		this.start = start;
	}
	
	public void setLimit(String limit) {
		this.limit = limit;
	}
	
}
