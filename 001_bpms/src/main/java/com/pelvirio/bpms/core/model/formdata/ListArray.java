/*
 * JAXB-mapped table of string rows plus one summary row, where each row is a list of column
 * strings.
 */
package com.pelvirio.bpms.core.model.formdata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 一覧のレコード配列を格納するクラス
 *
 */
@XmlRootElement(name = "list")
@XmlAccessorType(XmlAccessType.NONE)
public class ListArray {

	@XmlElement(name = "row")
	private List<ListRow> rows = new ArrayList<ListRow>();

	/**
	 * Starts as an empty row rather than null, so the summary can be read before it is set.
	 */
	@XmlElement(name = "summary")
	private ListRow summary = new ListRow();

	public String get(int row, int col) {
		// Indexes the row first and then the column; an index out of range throws
		// IndexOutOfBoundsException.
		return rows.get(row).getCols().get(col);
	}

	public List<ListRow> getRows() {
		return rows;
	}

	public void setRows(List<ListRow> rows) {
		this.rows = rows;
	}

	public ListRow getSummary() {
		return summary;
	}

	public void setSummary(ListRow summary) {
		this.summary = summary;
	}

	/**
	 * 一覧の1レコード
	 *
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class ListRow {

		@XmlElement(name = "col")
		List<String> cols = new ArrayList<String>();

		public List<String> getCols() {
			return cols;
		}

		public void setCols(List<String> cols) {
			this.cols = cols;
		}
	}
}
