/*
 * Converts list-table process data between its stored XML string and ListArray objects, and
 * renders that data as a summary map, as CSV text or as an HTML table. getListArrayValue and
 * arrayToString call one ListArrayParser, which is created on first use and kept in a static
 * field. The other public methods parse first and then walk the rows. For HTML,
 * getSubDataFormArray builds one FormData per column definition, and appendRowHtml loads each cell
 * into that column's object through setInputFromXmlValue before reading its view value. Parse
 * failures are logged and turned into null, "", an empty map or zero, except in getListArrayValue
 * and arrayToString, which throw.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.google.inject.internal.Maps;
import com.pelvirio.bpms.archiver.ListArrayParser;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.formdata.DataDecimal;
import com.pelvirio.bpms.core.model.formdata.DataSelect;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.ListArray;
import com.pelvirio.bpms.core.select.Item;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListHelper {

    private static final Logger log = LoggerFactory.getLogger(ListHelper.class);

    /**
     * Created on first use by getListArrayValue or arrayToString, then shared by every later call
     * in the class.
     */
    private static ListArrayParser parser;

    /**
     * <p>列定義ごとにFormDataを生成します。
     */
    public static FormData[] getSubDataFormArray(ListDetail detail) {
        try {
            List<ListDetail.SubDataDefinition> defs = detail.getDataItems();
            int colCount = defs.size();
            FormData[] array = new FormData[colCount];
            for (int j = 0; j < colCount; j++) {
                // The column's data type supplies the FormData class, which is instantiated
                // reflectively through its no-argument constructor.
                FormData formData = (FormData) defs.get(j).getDataType().getFormClass().newInstance();
                formData.setDataType(defs.get(j).getDataType());
                formData.setDetail(defs.get(j).getDetail());
                // Select columns prepare their items from the column detail once here; every row
                // rendered later reuses this same object.
                if (formData instanceof DataSelect) {
                    ((DataSelect) formData).prepareItemsFromDetail();
                }
                array[j] = formData;
            }

            return array;
        } catch (Exception e) {
            // A failure on any column drops the partly built array, so the caller gets null rather
            // than an exception.
            log.error("can't instanciate FormData object", e);
        }

        return null;
    }

    public static ListArray getListArrayValue(String value) throws ParseException {
        // A null value gives null without creating the parser; getRowCount and getSummaryAsMap
        // turn this into zero rows or an empty map.
        if (value == null) {
            return null;
        }
        if (parser == null) {
            parser = new ListArrayParser();
        }
        return parser.unmarshal(value);
    }

    /**
     * <p>一覧表のサマリ行を、列番号をキーとするMapへと変換します。
     */
    public static Map<String, String> getSummaryAsMap(String value) {
        // Keys are column indexes as decimal strings, so a summary with cells "10", "" and "x"
        // gives {"0"="10", "1"="", "2"="x"}. The map stays empty when the value is null, has no
        // summary or fails to parse.
        Map<String, String> map = Maps.newHashMap();
        try {
            ListArray array = getListArrayValue(value);
            if (array != null && array.getSummary() != null) {
                List<String> row = array.getSummary().getCols();
                for (int i = 0; i < row.size(); i++) {
                    map.put(Integer.toString(i), row.get(i));
                }
                return map;
            }
        } catch (ParseException e) {
            log.warn("invalid list xml", e);
        }
        return map;
    }

    public static String arrayToString(ListArray listArray) throws ParseException {
        if (listArray == null) {
            return null;
        }
        if (parser == null) {
            parser = new ListArrayParser();
        }
        return parser.marshal(listArray);
    }

    /**
     * キーなし単純CSV形式で値を取り出します
     */
    public static String getSimpleCSV(InstanceList instance) {
        // Without a definition there is no ListDetail to give the column count, so null is
        // returned.
        if (instance.getProcessDataDefinition() == null) {
            return null;
        }
        return getSimpleCSV(instance.getValue(), (ListDetail) instance.getProcessDataDefinition().getDetail());
    }

    /**
     * キーなし単純CSV形式で値を取り出します。
     */
    public static String getSimpleCSV(String valueXml, ListDetail detail) {
        // Returns null when either argument is null and "" when parsing fails.
        if (valueXml != null && detail != null) {
            try {
                ListArray array = getListArrayValue(valueXml);
                // The column count comes from the definition, not from the row, so each row must
                // hold at least n cells and any extra cells are not written.
                int n = detail.getDataItems().size();
                StringBuilder sb = new StringBuilder();
                boolean firstRow = true;
                // Rows are joined with CRLF and cells with commas, and values are written as
                // stored, without quoting. Rows ["a", null] and ["b", "c"] give "a,\r\nb,c".
                for (ListArray.ListRow row : array.getRows()) {
                    if (firstRow) {
                        firstRow = false;
                    } else {
                        sb.append("\r\n");
                    }
                    boolean firstCol = true;
                    for (int i = 0; i < n; i++) {
                        if (firstCol) {
                            firstCol = false;
                        } else {
                            sb.append(',');
                        }
                        String col = row.getCols().get(i);
                        // A null cell becomes an empty field.
                        sb.append(col == null ? "" : col);
                    }
                }
                return sb.toString();
            } catch (ParseException e) {
                log.error("cannot convert list data to csv", e);
                return "";
            }
        }
        return null;
    }

    /**
     * 表示用のHTMLソースを生成します。
     *
     * @param valueXml 一覧表データ
     */
    public static String getHtmlTable(String valueXml, ListDetail detail, String name) {
        if (valueXml == null) {
            return null;
        }
        try {
            ListArray array = getListArrayValue(valueXml);
            // One FormData per column is built once and refilled for every row, including the
            // summary row.
            FormData[] subData = getSubDataFormArray(detail);
            int n = detail.getDataItems().size();
            StringBuilder sb = new StringBuilder();
            sb.append("<table class=\"system\">");
            sb.append("<thead><tr>");
            // Header cells show each column's name, HTML-escaped, in definition order.
            for (int i = 0; i < n; i++) {
                sb.append("<th>").append(
                        StringEscapeUtils.escapeHtml(detail.getDataItems().get(i).getName())
                ).append("</th>");
            }
            sb.append("</tr></thead><tbody>");
            for (ListArray.ListRow row : array.getRows()) {
                appendRowHtml(sb, row, subData, n, null);
            }
            // The summary row is added only when at least one of its cells is non-empty, and it
            // gets its own CSS classes.
            if (!isEmptyRow(array.getSummary())) {
                appendRowHtml(sb, array.getSummary(), subData, n, "readonly-list-summary system");
            }
            sb.append("</tbody></table>");
            return sb.toString();
        } catch (ParseException e) {
            log.error("list xml value is corrupted", e);
            return null;
        }
    }

    /**
     * Writes one table row. For each cell it loads the text into the column's shared FormData and
     * writes that object's view value, HTML-escaped.
     */
    private static void appendRowHtml(StringBuilder sb, ListArray.ListRow row, FormData[] subData, int colCount, String rowCssClass) throws ParseException {
        if (rowCssClass != null) {
            sb.append("<tr class=\"").append(rowCssClass).append("\">");
        } else {
            sb.append("<tr>");
        }
        // The opening tr tag is already in the builder when this throws; getHtmlTable then drops
        // the builder and returns null.
        if (row.getCols().size() != colCount) {
            throw new ParseException("invalid col length. expected:" + colCount + " actual:" + row.getCols().size());
        }
        for (int i = 0; i < colCount; i++) {
            // Loading the cell replaces whatever the previous row left in the shared FormData.
            ListHelper.setInputFromXmlValue(subData[i], row.getCols().get(i));
            if (subData[i].getDataType() == ProcessDataDefinition.DataType.DECIMAL) {
                sb.append("<td style=\"text-align: right;\">");
            } else {
                sb.append("<td style=\"text-align: left;\">");
            }
            Object value = subData[i].getValueForView();
            if (value != null) {
                // For select columns the view value is cast to a collection of Item, and the
                // display texts are joined with no separator: items "A" and "B" render as "AB".
                if (subData[i].getDataType() == ProcessDataDefinition.DataType.SELECT) {
                    StringBuffer buf = new StringBuffer();
                    for (Item item : ((Collection<Item>) value)) {
                        buf.append(item.getDisplay());
                    }
                    sb.append(StringEscapeUtils.escapeHtml(buf.toString()));
                } else {
                    sb.append(StringEscapeUtils.escapeHtml(value.toString()));
                }
            }
            sb.append("</td>");
        }
        sb.append("</tr>");
    }

    /**
     * Puts one stored cell string into a FormData, choosing how by the form's data type.
     */
    public static void setInputFromXmlValue(FormData form, String col) {
        switch (form.getDataType()) {
            //DecimalはBigDecimalとして値を設定し、空の場合のみ入力文字列を空にする。
            case DECIMAL:
                // A non-empty decimal cell goes through new BigDecimal, so "12.50" keeps its scale
                // and non-numeric text throws NumberFormatException rather than ParseException.
                if (!StringUtils.isEmpty(col)) {
                    ((DataDecimal) form).setValue(new BigDecimal(col));
                } else {
                    form.setInput("");
                }
                break;
            default:
                // All other types take the raw string, null included.
                form.setInput(col);
        }
    }

    /**
     * A null value and an unparsable value both count as zero rows.
     */
    public static int getRowCount(String valueXml) {
        try {
            ListArray array = getListArrayValue(valueXml);
            return array == null ? 0 : array.getRows().size();
        } catch (ParseException e) {
            log.error("list xml value is corrupted", e);
            return 0;
        }
    }

    /**
     * サマリ行など、行の各セルが空かどうか判定します。
     */
    public static boolean isEmptyRow(ListArray.ListRow row) {
        // StringUtils.isEmpty treats null and "" as empty but not whitespace, so a row whose only
        // content is " " counts as non-empty.
        if (row == null) {
            return true;
        }
        for (String col : row.getCols()) {
            if (!StringUtils.isEmpty(col)) {
                return false;
            }
        }
        return true;
    }
}
