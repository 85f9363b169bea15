/*
 * Holds the form data for an existing process instance. Setting an instance copies in its id and
 * title, plus the process model's title description and title column count. Required-field
 * validation is always skipped at this level. The inner iterator groups the form's data values
 * into display lines four units wide, where a field with n columns takes 4 / n units; list-typed
 * data are left out, and the first line starts with room already taken by the title. getDataList
 * returns only the DataList values.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * プロセススの入力/保存/エラーレスポンスに用いる値の入れ物。
 * 
 */
public class ProcessInstanceDataForm extends ProcessDataForm {
	private Long processInstanceId;
	private ProcessInstance processInstance;
	
	@XmlElement(name = "title-description")
	private String titleDescription;

	@XmlElement(name = "title-columns")
	private int titleColumns;
	
	@Override
	protected boolean skipRequiredValidation() {
		return true;
	}
	
	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	/**
	 * The instance and its process model are dereferenced, so a null instance fails with
	 * NullPointerException; processInstanceId is taken from the instance so the two fields agree.
	 */
	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
		this.processInstanceId = processInstance.getId();
		this.setTitle(processInstance.getTitle());
		this.setTitleDescription(processInstance.getProcessModel().getTitleDescription());
		this.setTitleColumns(processInstance.getProcessModel().getTitleColumns());
	}
	
	public void setTitleDescription(String titleDescription) {
		this.titleDescription = titleDescription;
	}

	public String getTitleDescription() {
		return titleDescription;
	}

	public void setTitleColumns(int titleColumns) {
		this.titleColumns = titleColumns;
	}

	public int getTitleColumns() {
		return titleColumns;
	}
	
	/**
	 * Iterator that is also its own Iterable, so it fits one for-each loop; iterator() returns
	 * this, and a second loop over the same object starts from the used-up cursor.
	 */
	public class NormalFormIterator implements Iterable<List<FormData>>, Iterator<List<FormData>> {
		/**
		 * Units per display line; a field of 1, 2 or 4 columns takes 4, 2 or 1 units, 3 columns
		 * takes 1 by integer division, and 0 columns throws ArithmeticException.
		 */
		private static final int LINE_SIZE = 4;
		private int cursor = 0;
		private List<FormData> dataList;
		/**
		 * True until the first line is built, because that line shares its space with the title.
		 */
		private boolean first = true;
		
		public NormalFormIterator() {
			// Copies the current data values into a new list, so data added to the form afterwards
			// is not seen.
			dataList = Lists.newArrayList(ProcessInstanceDataForm.this.getData().values());
		}
		
		/**
		 * True only if some non-list field at or after the cursor is readable; the cursor is not
		 * moved.
		 */
		public boolean hasNext() {
			if (cursor < dataList.size()) {
				for (int i = cursor; i < dataList.size(); i++) {
					FormData formData = dataList.get(i);
					if (formData.getDataType() == ProcessDataDefinition.DataType.LIST) {
						continue;
					}
					if (formData.getAccessibility().isReadable()) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
		
		public List<FormData> next() {
			List<FormData> line = Lists.newArrayList();
			int size = LINE_SIZE;
			// With titleColumns 2 the first line has 4 - 2 = 2 units left; later lines first skip
			// whole lines made only of unreadable fields.
			if (first) {
				size -= calcSize(getTitleColumns());
				first = false;
			} else {
				while (skipAllUnreadalbeLine()) {
				}
			}
			while (cursor < dataList.size()) {
				FormData formData = dataList.get(cursor);
				if (formData.getDataType() == ProcessDataDefinition.DataType.LIST) {
					cursor++;
					continue;
				}
				// A field that does not fit ends the line without being consumed, so it opens the
				// next line; with 2 units left a 2-column field fits and leaves 0, and a following
				// 4-column field then waits.
				if (size >= calcSize(formData.getColumns())) {
					line.add(formData);
					size -= calcSize(formData.getColumns());
					cursor++;
				} else {
					return line;
				}
			}
			return line;
		}
		
		/**
		 * Looks ahead over one line's worth of fields from the cursor: returns false at the first
		 * fitting readable field without moving the cursor; if the line fills with unreadable
		 * fields it moves the cursor past them and returns true; if the data ends it moves the
		 * cursor to the end and returns true.
		 */
		private boolean skipAllUnreadalbeLine() {
			int size = LINE_SIZE;
			for (int i = 0; cursor + i < dataList.size(); i++) {
				FormData formData = dataList.get(cursor + i);
				if (formData.getDataType() == ProcessDataDefinition.DataType.LIST) {
					continue;
				}
				if (size >= calcSize(formData.getColumns())) {
					if (formData.getAccessibility().isReadable()) {
						return false;
					} else {
						size -= calcSize(formData.getColumns());
					}
				} else {
					cursor += i;
					return true;
				}
			}
			cursor = dataList.size();
			return true;
		}
		
		private int calcSize(int columns) {
			return LINE_SIZE / columns;
		}
	
		public void remove() {
		}

		@Override
		public Iterator<List<FormData>> iterator() {
			return this;
		}
	}
	
	public Iterator<List<FormData>> getNormalFormIterator() {
		return new NormalFormIterator();
	}
	
	/**
	 * Builds a new list of the data values that are DataList instances.
	 */
	public List<FormData> getDataList() {
		return Lists.newArrayList(Iterables.filter(getData().values(), Predicates.instanceOf(DataList.class)));
	}
}
