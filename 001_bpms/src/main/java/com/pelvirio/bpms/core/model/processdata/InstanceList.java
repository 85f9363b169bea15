/*
 * Stores a list-type process-data value as one serialized string column and turns it into other
 * forms on demand. Parsing to a ListArray, the HTML view and the row count are all handed to
 * ListHelper with the raw string. copyTo rebuilds the rows for a target list definition whose
 * columns may differ. It matches columns by equality of their data items and writes the
 * re-serialized string into the target.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.formdata.DataList;
import com.pelvirio.bpms.core.model.formdata.ListArray;

import java.io.IOError;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name="process_data_instance_list")
public class InstanceList extends ProcessDataInstance<String, DataList> {
	private static final Log log = LogFactory.getLog(InstanceList.class);

	@Column(length=1000000)
	private String value = null;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A missing value gives null. A parse failure is rethrown as IOError, an unchecked Error, so
	 * callers need no catch clause.
	 */
	public ListArray getValueAsListArray() {
		if (getValue() == null) {
			return null;
		}
		try {
			return ListHelper.getListArrayValue(getValue());
		} catch (ParseException e) {
			throw new IOError(e);
		}
	}

	public String getValueForView() {
		return ListHelper.getHtmlTable(value, (ListDetail) getProcessDataDefinition().getDetail(), getProcessDataDefinition().getName());
	}

	/**
	 * Mail shows only the row count; for example, a list with 3 rows gives "3 row(s)".
	 */
	public String getValueForMail() {
		if (value == null) {
			return null;
		}
		return ListHelper.getRowCount(value) + " row(s)";
	}

	public int getRowCount() {
		return ListHelper.getRowCount(value);
	}

	/**
	 * Returns false when there is no value, when no column matches or when the stored string fails
	 * to parse. The target is changed only on the success path.
	 */
	public boolean copyTo(ProcessDataInstance<String, DataList> target) {
		if (value == null)
			return false;
		boolean match = false;
		ListDetail srcDetail = (ListDetail) getProcessDataDefinition().getDetail();
		ListDetail destDetail = (ListDetail) target.getProcessDataDefinition().getDetail();
		int n = srcDetail.getDataItems().size();
		int m = destDetail.getDataItems().size();

		// map[j]: source column index copied into destination column j, or -1 if none
		int[] map = new int[m];
		Arrays.fill(map, -1);

		for (int i = 0; i < n; i++) {
			// If several source columns equal the same destination column, the last one wins,
			// because a later i overwrites map[j].
			for (int j = 0; j < m; j++) {
				if (srcDetail.getDataItems().get(i).equals(destDetail.getDataItems().get(j))) {
					map[j] = i;
					match = true;
				}
			}
		}
		if (!match) {
			return false;
		}
		try {
			ListArray srcData = ListHelper.getListArrayValue(getValue());
			ListArray destData = new ListArray();
			for (ListArray.ListRow srcRow : srcData.getRows()) {
				List<String> cols = Lists.newArrayListWithCapacity(m);
				for (int j = 0; j < m; j++) {
					// Unmatched destination columns get an empty string. For example, with map {1,
					// -1} a source row [a, b] becomes [b, ""].
					cols.add((map[j] >= 0) ? srcRow.getCols().get(map[j]) : "");
				}
				ListArray.ListRow destRow = new ListArray.ListRow();
				destRow.setCols(cols);
				destData.getRows().add(destRow);
			}
			String t = ListHelper.arrayToString(destData);
			target.setValue(t);
			return true;
		} catch (ParseException e) {
			log.info("can't copy list value", e);
			return false;
		}
	}

}
