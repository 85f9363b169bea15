/*
 * Holds a list (table) value as serialized text and recomputes derived decimal columns whenever
 * the input is set. setInput parses the text into a ListArray and finds decimal columns whose
 * detail defines a multiply operation or a sum summary. It fills each row's product cells, adds
 * column totals into the summary row and marshals the result back into the input.
 * validateExceptRequired parses the text again and checks every cell with the form-data of its
 * column, running decimal cells through a plain decimal check first. View rendering is handed to
 * ListHelper with the detail and name.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.archiver.ListArrayParser;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;
import com.pelvirio.bpms.core.model.processdata.ListDetail;
import com.pelvirio.bpms.core.model.processdata.ListHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataList extends FormData<String> {
	private static final Logger log = LoggerFactory.getLogger(DataList.class);
	/**
	 * Serialized list text; the value and the input both read and write this one field.
	 */
	private String input;

	public DataList() {
		super();
	}

	public DataList(String value) {
		super();
		// Goes through setInput, so derived columns are already computed on construction.
		this.setInput(value);
	}

	@Override
	@XmlElement(name = "value")
	public String getValue() {
		return getInput();
	}

	@Override
	public void setValue(String value) {
		// Unlike setInput, this stores the text as given without recomputing any columns.
		this.input = value;
	}
	
	@Override
	public String getInput() {
		return this.input;
	}
	
	/**
	 * Shared parser that writes the recomputed list back to text.
	 */
	private static final ListArrayParser PARSER = new ListArrayParser();
	
	@Override
	public void setInput(String input) {
		this.input = input;

		ListArray list = this.getValueAsListArray();
		// Null or unparsable text is kept exactly as given, and nothing is computed.
		if (list == null) return;

		// A list with no rows is stored as null.
		if (list.getRows().size() == 0) {
			this.input = null;
			return;
		}
		
		// A ListDetail must be set; the index of each data item is also its column index.
		ListDetail detail = this.getDetail();
		List<RowOperation> ops = new ArrayList<RowOperation>();
		Map<Integer, BigDecimal> summaries = new HashMap<Integer, BigDecimal>();
		Map<Integer, DecimalDetail> decimalDetails = new HashMap<Integer, DecimalDetail>();
		for(int i=0; i < detail.getDataItems().size(); i++) {
			ListDetail.SubDataDefinition subDataDef = detail.getDataItems().get(i);
			if (subDataDef.getDataType() == ProcessDataDefinition.DataType.DECIMAL) {
				DecimalDetail subDetail = (DecimalDetail) subDataDef.getDetail();
				decimalDetails.put(i, subDetail);
				
				// not necessary to measure values
				if (StringUtils.isEmpty(subDetail.getOperation()) && StringUtils.isEmpty(subDetail.getSummary())) continue;
				
				if (!StringUtils.isEmpty(subDetail.getOperation())) {
					// On a match, column i becomes the product of the two columns captured by the
					// pattern's groups.
					Matcher m = DecimalDetail.OPERATION_MULTIPLE.matcher(subDetail.getOperation());
					if (m.matches()) {
						RowOperation op = new RowOperation(i, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))); 
						ops.add(op);
					}
				}
				if (!StringUtils.isEmpty(subDetail.getSummary())) {
					Matcher m = DecimalDetail.SUMMARY_SUM.matcher(subDetail.getSummary());
					if (m.matches()) {
						// Starts the column total at zero, parsed through the column's own detail.
						summaries.put(new Integer(i), subDetail.parse("0"));
					}
				}
			}
		}
		
		// Rows are edited in place on this ListArray, and it is the one marshalled at the end.
		ListArray result = this.getValueAsListArray();
		for(ListArray.ListRow row: result.getRows()) {
			List<String> cols = row.getCols();
			
			// operation
			for (RowOperation op : ops) {
				// Operations whose result column or either operand column is not a decimal column
				// are skipped.
				if (!decimalDetails.containsKey(op.getTarget1()) || !decimalDetails.containsKey(op.getTarget2())
						 || !decimalDetails.containsKey(op.getColNumber()) ) continue;
			
				String sTarget1 = cols.get(op.getTarget1());
				String sTarget2 = cols.get(op.getTarget2());
				// A blank operand leaves the target cell as it was.
				if (StringUtils.isBlank(sTarget1) || StringUtils.isBlank(sTarget2)) continue;
				try {
					int colnum = op.getColNumber();
					int scale = decimalDetails.get(colnum).getScale();
					BigDecimal target1 = new BigDecimal(sTarget1);
					BigDecimal target2 = new BigDecimal(sTarget2);
					// Rounds toward zero to the scale of the target column, so 1.25 × 3 = 3.75
					// becomes 3.7 at scale 1.
					BigDecimal colValue = target1.multiply(target2).setScale(scale, RoundingMode.DOWN);
					cols.set(colnum, colValue.toPlainString());
				} catch (NumberFormatException e) {
					if (log.isWarnEnabled()) {
						log.warn(e.getMessage(), e);
					}
					
					// A non-numeric operand writes 0 into the target cell.
					cols.set(op.getColNumber(), "0");
				}
			}

			// summary sum
			for (Map.Entry<Integer, BigDecimal> entry : summaries.entrySet()) {
				String sValue = cols.get(entry.getKey());
				// Blank or non-numeric cells add nothing to the total.
				if (StringUtils.isNotBlank(sValue) ) {
					try {
						BigDecimal value = new BigDecimal(cols.get(entry.getKey()));
						value = entry.getValue().add(value);
						entry.setValue(value);
					} catch (NumberFormatException e) {
						if (log.isWarnEnabled()) {
							log.warn(e.getMessage(), e);
						}

						// just ignore
					}
				}
			}
		}
		
		// summary
		ListArray.ListRow summaryRow = result.getSummary();
		// Pads the summary row to one cell per column so the set calls below stay in range;
		// columns without a sum stay blank.
		while (summaryRow.getCols().size() < detail.getDataItems().size() ) {
			summaryRow.getCols().add("");
		}
		for (Map.Entry<Integer, BigDecimal> entry : summaries.entrySet()) {
			summaryRow.getCols().set(entry.getKey(), entry.getValue().toPlainString());
		}
		
		try {
			this.input = PARSER.marshal(result);
		} catch (ParseException e) {
			// the unprocessed input is kept
		}
	}

	/**
	 * Returns null both when there is no value and when the text cannot be parsed.
	 */
	public ListArray getValueAsListArray() {
		if (this.getValue() == null) { return null; }
		try {
			return ListHelper.getListArrayValue(this.getValue());
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	protected ValidationErrorEntry validateExceptRequired() {
		ListDetail detail = this.getDetail();
		List<ListDetail.SubDataDefinition> defs = detail.getDataItems();
		int colCount = defs.size();

		// One sub form-data per column, indexed like the data items.
		FormData[] sds = ListHelper.getSubDataFormArray(detail);

		// Decimal cells are first checked against '.' as decimal separator with no grouping, using
		// the column's scale.
		DataDecimal child = createSimpleDecimal();

		try {
			List<ListArray.ListRow> rows = ListHelper.getListArrayValue(this.getValue()).getRows();
			for (int i = 0; i < rows.size(); i++) {
				List<String> cols = rows.get(i).getCols();
				// A row whose cell count differs from the column count is reported as malformed
				// list data.
				if (cols.size() != colCount) {
					log.info("invalid xml");
					log.info(this.getValue());
					return new ValidationErrorEntry("validation.list.xml");
				}
				for (int j = 0; j < colCount; j++) {
					ValidationErrorEntry e = null;
					if (sds[j] instanceof DataDecimal) {
						child.setInput(cols.get(j));
						child.getDetail().setScale(((DataDecimal)sds[j]).getDetail().getScale());
						e = child.validate();
						if (e == null) {
							((DataDecimal)sds[j]).setValue(child.getValue());
							e = sds[j].validate();
						}
					} else {
						sds[j].setInput(cols.get(j));
						e = sds[j].validate();
					}

					if (e != null) {
						// Positions are 1-based, so the second row's third cell gives (2, 3); the
						// first failing cell ends validation.
						e.setPosition(i + 1, j + 1);
						log.info(String.format("cell error [%d,%d] (1-indexed)", i + 1, j + 1));
						log.info(this.getValue());
						return e;
					}
				}
			}
		} catch (ParseException ex) {
			// Text that cannot be parsed gives the same malformed-list error.
			return new ValidationErrorEntry("validation.list.xml");
		}

		return null;
	}

	private DataDecimal createSimpleDecimal() {
		DataDecimal child = new DataDecimal();
		DecimalDetail detail = new DecimalDetail();
		detail.setGroupingSeparator("");
		detail.setDecimalSeparator(".");
		child.setDetail(detail);
		return child;
	}

	@Override
	public Object getValueForView() {
		return ListHelper.getHtmlTable(this.getValue(), this.getDetail(), this.getName());
	}

	@Override
	@XmlElementRef(type = ListDetail.class)
	public ListDetail getDetail() {
		return (ListDetail)super.getDetail();
	}
	
	/**
	 * One per-row rule: column colNumber is set to the product of columns target1 and target2.
	 */
	private static class RowOperation {
		private int colNumber;
		private int target1;
		private int target2;
		
		public RowOperation(int colNumber, int target1, int target2) {
			this.colNumber = colNumber;
			this.target1 = target1;
			this.target2 = target2;
		}

		public int getColNumber() {
			return colNumber;
		}

		public int getTarget1() {
			return target1;
		}

		public int getTarget2() {
			return target2;
		}
	}
}
