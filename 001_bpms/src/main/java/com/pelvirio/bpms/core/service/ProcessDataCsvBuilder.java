/*
 * Writes process instance views and their process data as CSV through a CsvBuilder. The first row
 * holds twelve fixed header cells, localized through MessageSource when a locale is given,
 * followed by per-definition columns whose count depends on the data type. Each later row writes
 * the fixed instance fields, then one group of cells per definition, taken from the data table.
 * The overloaded toCsvString methods choose a writer by the runtime class of the data, and each
 * writer emits the same number of cells as its header. Missing data is written from a freshly
 * built empty instance, so the columns stay aligned.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.collect.Table;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceDate;
import com.pelvirio.bpms.core.model.processdata.InstanceDatetime;
import com.pelvirio.bpms.core.model.processdata.InstanceDecimal;
import com.pelvirio.bpms.core.model.processdata.InstanceDiscussion;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.model.processdata.InstanceList;
import com.pelvirio.bpms.core.model.processdata.InstanceQuser;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceString;
import com.pelvirio.bpms.core.model.processdata.ListHelper;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.util.CsvBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class ProcessDataCsvBuilder {

	@Autowired
	private MessageSource messageSource;

	/**
	 * The order here must match the twelve fixed appends in the row loop, or headers and values
	 * shift apart.
	 */
	public static final String[] CSV_HEAD_KEYS = { "label.ProcessModelInfo.Id",
			"label.ProcessModelInfo.Name", "label.ProcessModel.Version",
			"label.ProcessInstance.Id", "label.ProcessInstance.State",
			"label.ProcessInstance.InitQuserId",
			"label.ProcessInstance.InitQuser",
			"label.ProcessInstance.InitQgroupId",
			"label.ProcessInstance.InitQgroup", "label.ProcessInstance.Title",
			"label.ProcessInstance.StartDatetime",
			"label.ProcessInstance.EndDatetime" };

	public CsvBuilder build(List<ProcessDataDefinition> definitions,
			List<ProcessInstanceView> processInstances,
			Table<ProcessInstanceView, ProcessDataDefinition, ProcessDataInstance> dataTable,
			Locale locale, char delimiter) {
		CsvBuilder csvBuilder = new CsvBuilder(delimiter);

		//csvHead
		for (String key : CSV_HEAD_KEYS) {
			// With no locale the raw keys become headers; otherwise getMessage falls back to the
			// key itself when no message is found.
			if (locale == null) {
				csvBuilder.append(key);
			} else {
				csvBuilder.append(messageSource.getMessage(key, null, key,
						locale));
			}
		}
		if (definitions.size() > 0) {
			for (ProcessDataDefinition definition : definitions) {
				// Header width per type must equal what the matching writer appends: QUSER 3,
				// SELECT 2, FILE2 2, HTML_PANEL 0, any other type 1. For example, a QUSER
				// definition named Owner yields Owner_ID, Owner_Email, Owner_Name.
				switch (definition.getDataType()) {
				case QUSER:
					csvBuilder.append(definition.getName() + "_ID");
					csvBuilder.append(definition.getName() + "_Email");
					csvBuilder.append(definition.getName() + "_Name");
					break;
				case SELECT:
					csvBuilder.append(definition.getName() + "_Value");
					csvBuilder.append(definition.getName() + "_Display");
					break;
				case FILE2:
					csvBuilder.append(definition.getName() + "_FileName");
					csvBuilder.append(definition.getName() + "_ContentType");
					break;
				case HTML_PANEL:
					break;
				default:
					csvBuilder.append(definition.getName());
					break;
				}
			}
		}
		csvBuilder.newLine();
		for (ProcessInstanceView pi : processInstances) {
			csvBuilder.append(pi.getProcessModelInfoId());
			csvBuilder.append(pi.getProcessModelInfoName());
			csvBuilder.append(pi.getProcessModelVersion());
			csvBuilder.append(pi.getProcessInstanceId());
			// The state text goes through messageSource with the same locale, which may be null
			// here.
			csvBuilder.append(pi.getProcessInstanceState().toString(
					messageSource, locale));
			csvBuilder.append(pi.getProcessInstanceInitQuserId());
			csvBuilder.append(pi.getProcessInstanceInitQuserName());
			csvBuilder.append(pi.getProcessInstanceInitQgroupId());
			csvBuilder.append(pi.getProcessInstanceInitQgroupName());
			csvBuilder.append(pi.getProcessInstanceTitle());
			csvBuilder.append(pi.getProcessInstanceStartDatetime());
			csvBuilder.append(pi.getProcessInstanceEndDatetime());

			if (definitions.size() > 0) {
				for (ProcessDataDefinition definition : definitions) {
					// The table is keyed by instance view and definition, so a cell exists only
					// where that instance stored data for that definition.
					if (dataTable.contains(pi, definition)) {
						toCsvString(csvBuilder,
								dataTable.get(pi, definition));
					} else {
						// A form-only type with no stored data writes no cell at all.
						if (definition.getDataType().isFormOnly()) {
							continue;
						}
						// Add Blank k-v
						try {
							// The empty instance is built reflectively from the type's instance
							// class so that its own writer produces the usual empty cells, such as
							// two null cells for a select.
							ProcessDataInstance processData_tmp = definition
									.getDataType().getInstanceClass()
									.newInstance();
							toCsvString(csvBuilder, processData_tmp);
						} catch (InstantiationException
								| IllegalAccessException e1) {
						}
					}
				}
			}
			csvBuilder.newLine();
		}
		return csvBuilder;
	}

	/**
	 * Any type not matched below is written as a single cell from getValueForView().toString().
	 */
	private void toCsvString(CsvBuilder csvBuilder, ProcessDataInstance instance) {
		if (instance instanceof InstanceString) {
			toCsvString(csvBuilder, (InstanceString) instance);

		} else if (instance instanceof InstanceDiscussion) {
			toCsvString(csvBuilder, (InstanceDiscussion) instance);

		} else if (instance instanceof InstanceDecimal) {
			toCsvString(csvBuilder, (InstanceDecimal) instance);

		} else if (instance instanceof InstanceDate) {
			toCsvString(csvBuilder, (InstanceDate) instance);

		} else if (instance instanceof InstanceDatetime) {
			toCsvString(csvBuilder, (InstanceDatetime) instance);

		} else if (instance instanceof InstanceSelect) {
			toCsvString(csvBuilder, (InstanceSelect) instance);

		} else if (instance instanceof InstanceQuser) {
			toCsvString(csvBuilder, (InstanceQuser) instance);

		} else if (instance instanceof InstanceFile2) {
			toCsvString(csvBuilder, (InstanceFile2) instance);

		} else if (instance instanceof InstanceList) {
			toCsvString(csvBuilder, (InstanceList) instance);

		} else {
			csvBuilder.append(instance.getValueForView().toString());
		}
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceString instance) {
		csvBuilder.append(instance.getValue());
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceDecimal instance) {
		// A null value becomes an empty cell. Otherwise the definition's detail, which is cast to
		// DecimalDetail, formats the number.
		if (instance.getValue() == null) {
			csvBuilder.append((String) null);

		} else {
			DecimalDetail detail = (DecimalDetail) instance
					.getProcessDataDefinition().getDetail();
			csvBuilder.append(detail.format(instance.getValue()));
		}
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceDiscussion instance) {
		csvBuilder.append(instance.getValue());
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceDate instance) {
		if (instance.getValue() == null) {
			csvBuilder.append((String) null);
		} else {
			// The date pattern is chosen by the instance's subtype through FORMAT_MAP.
			csvBuilder.append(InstanceDate.FORMAT_MAP.get(instance.getSubType())
					.format(instance.getValue()));
		}
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceDatetime instance) {
		if (instance.getValue() == null) {
			csvBuilder.append((String) null);
		} else {
			csvBuilder.append(InstanceDatetime.FORMAT.format(instance
					.getValue()));
		}
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceSelect instance) {
		LinkedHashMap<String, Item> selects = instance.getValue();
		// Several chosen items share one cell each for value and display, joined by newlines in
		// matching order. Items (a, Apple) and (b, Banana) give "a\nb" and "Apple\nBanana". A null
		// or empty map still writes two null cells to keep the width at 2.
		if (!MapUtils.isEmpty(selects)) {
			StringBuilder value = new StringBuilder();
			StringBuilder display = new StringBuilder();

			boolean first = true;
			for (Item item : selects.values()) {
				if (!first) {
					value.append('\n');
					display.append('\n');
				} else {
					first = false;
				}
				value.append(item.getValue());
				display.append(item.getDisplay());
			}
			csvBuilder.append(value.toString());
			csvBuilder.append(display.toString());
		} else {
			csvBuilder.append((String) null);
			csvBuilder.append((String) null);
		}
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceQuser instance) {
		Quser quser = instance.getValue();
		if (quser == null) {
			// The casts pick the typed append overloads for null, keeping three cells so the ID,
			// Email and Name columns stay aligned.
			csvBuilder.append((Long) null);
			csvBuilder.append((String) null);
			csvBuilder.append((String) null);
		} else {
			csvBuilder.append(quser.getId());
			csvBuilder.append(quser.getEmail());
			csvBuilder.append(quser.getName());
		}
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceFile2 instance) {
		List<Qfile> qfiles = instance.getValue();
		// Files follow the same newline-joined layout as selects: names in one cell and content
		// types in the next, with two null cells when there are no files.
		if (!CollectionUtils.isEmpty(qfiles)) {
			StringBuilder name = new StringBuilder();
			StringBuilder type = new StringBuilder();

			for (int i = 0; i < qfiles.size(); i++) {
				Qfile qfile = qfiles.get(i);
				if (i != 0) {
					name.append('\n');
					type.append('\n');
				}
				name.append(qfile.getName());
				type.append(qfile.getContentType());
			}
			csvBuilder.append(name.toString());
			csvBuilder.append(type.toString());
		} else {
			csvBuilder.append((String) null);
			csvBuilder.append((String) null);
		}
	}

	private void toCsvString(CsvBuilder csvBuilder, InstanceList instance) {
		// ListHelper renders the whole list as one cell, matching the single header column for
		// this type.
		csvBuilder.append(ListHelper.getSimpleCSV(instance));
	}

}
