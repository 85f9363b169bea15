/*
 * Moves layout data from an old custom activity form design, an XML document of /form/field
 * elements, onto the process model's data definitions. convert first serializes and indexes every
 * field by its position, recording its dataDefNumber and any title or HTML panel fields. It then
 * copies columns, description and select-button layout onto the matching definitions, and creates
 * HTML panel definitions with read-only accessibility on eligible nodes. Field positions act as
 * temporary view orders, so a final sort interleaves existing definitions and new panels in form
 * order before they are renumbered from 1.
 */
package com.pelvirio.bpms.core.versionup;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.dao.ProcessDataAccessibilityDao;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.processdata.AbstractSelectDetail;
import com.pelvirio.bpms.core.service.ProcessModelService;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Component
@Scope("singleton")
public class ActivityFormDesignConverter {

	private Logger log = LoggerFactory.getLogger(ActivityFormDesignConverter.class);
	
	@Autowired
	private ActivityFormDesignDao activityFormDesignDao;
	
	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;
	
	@Autowired
	private ProcessDataAccessibilityDao processDataAccessibilityDao;
	
	@Autowired
	private ProcessModelService processModelService;
	
	/**
	 * Relative path read for the title field, for matched definitions and for HTML panels alike.
	 */
	private static final String FIELD_VALUE_FORMCOLUMNS = "/field/value/formcolumns";
	
	/**
	 * Only CUSTOM designs are converted. An XPathExpressionException is logged and rethrown as
	 * Error, while a TransformerException from serializing fields propagates to the caller.
	 */
	public void convert(ProcessModel processModel, ActivityFormDesign activityFormDesign) throws TransformerException {
		
		if (activityFormDesign.getType() != ActivityFormDesign.Type.CUSTOM) {
			return;
		}

		String design = activityFormDesign.getDetail();
		
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xPath = xpathFactory.newXPath();
		
		// Holds the maps and title data that findFields fills and the later steps read.
		ConverterTo33.Info info = new ConverterTo33.Info();
		
		try {
			// 旧バージョンのデータの取得
			findFields(xPath, info, design);
		
			// 並び順を上から順につける
			Comparator<ProcessDataDefinition> comparator = new ProcessDataDefinition.ViewOrderComparator();
			// Sorting first fixes the order in which definitions that have no field are appended
			// after the last field position.
			Collections.sort(processModel.getProcessDataDefinitions(), comparator);
			for (ProcessDataDefinition pdd : processModel.getProcessDataDefinitions()) {
				// Null when the design has no field carrying this definition number.
				String field = info.numberMap.get(pdd.getProcessDataDefinitionNumber());
				convertDefinition(xPath, info, pdd, field);
			}
			String xpathText = FIELD_VALUE_FORMCOLUMNS;
			// Read only when a taskform-title field was found. A blank value leaves the model's
			// title columns unchanged, but a non-numeric one throws NumberFormatException here.
			String titlecolumns = info.titleField == null ? null : findValue(xPath, info.titleField, xpathText);
			if (StringUtils.isNotBlank(titlecolumns)) {
				processModel.setTitleColumns(new Integer(titlecolumns));
			}
			
			// 項目を追加
			long definitionNumber = processModelService.calculateMinimumPDDNumber(processModel);
			for (Map.Entry<Long, String> entry : info.htmlMap.entrySet()) {
				persistHtmlPanel(xPath, processModel, definitionNumber, entry.getKey(), entry.getValue());
				definitionNumber ++;
			}
		
			// 並び順を整理
			long index = 1;
			// Re-sorts and renumbers from 1. For example, definitions at positions 0 and 2, a
			// panel at 1 and an unmatched definition appended at 3 become 1, 2, 3 and 4. Matched
			// definitions are merged only here.
			Collections.sort(processModel.getProcessDataDefinitions(), comparator);
			for (ProcessDataDefinition pdd : processModel.getProcessDataDefinitions()) {
				pdd.setViewOrder(index ++);
				processDataDefinitionDao.merge(pdd);
			}

		} catch (XPathExpressionException e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			throw new Error(e);
		}
	}
	
	/**
	 * Every map is keyed or valued by a field's zero-based position among /form/field elements, or
	 * by the field's serialized text.
	 */
	private void findFields(XPath xPath, ConverterTo33.Info info, String activityFormDesign) throws XPathExpressionException, TransformerException {

		// 次に、各fieldのテキストをもとに対象のPDDを探しだすための準備
		// fieldの持つ@dataDefNumberに対応したPDDのviewOrder
		// field同士の元の順序の保存をするための準備
		String fieldXpath = "/form/field";
		NodeList nodeList;
		
		// Nodeの内容を取得するためのTransformer
		Transformer transFormer = TransformerFactory.newInstance().newTransformer();

		nodeList = (NodeList)xPath.evaluate(fieldXpath,
				new InputSource(new StringReader(activityFormDesign)),
				XPathConstants.NODESET);
		
		// Creates new maps on every call, replacing whatever the info object held before.
		info.fieldMap = HashBiMap.create(nodeList.getLength());
		info.numberMap = new HashMap<Long, String>();
		info.htmlMap = new HashMap<Long, String>();
		for (int i =0; i < nodeList.getLength(); i ++) {
			nodeList.item(i).normalize();
			
			//文字列として内容を取得
			StringWriter writer = new StringWriter();
			transFormer.transform(new DOMSource(nodeList.item(i)), new StreamResult(writer));
			String field = writer.toString();

			//空文字の場合もあるのでチェック
			checkField(xPath, info, i, field);
		}
		// Points at the last position, so unmatched definitions continue after it; an empty form
		// gives -1 and the first unmatched definition gets 0.
		info.viewOrderMax = nodeList.getLength() - 1;
	}
	
	/**
	 * Fields without dataDefNumber are ignored. Any value other than NA must parse as a long, or
	 * NumberFormatException propagates. fieldMap is a BiMap, so two fields with identical text
	 * make the put fail.
	 */
	private void checkField(XPath xpath, ConverterTo33.Info info, int viewOrder, String field) throws XPathExpressionException {

		String numberXpath = "/field/@dataDefNumber";
		Node node = (Node)xpath.evaluate(numberXpath,
				new InputSource(new StringReader(field)),
				XPathConstants.NODE);
		if (node == null) {
			return;
		}
		String number = node.getTextContent().trim();
		// NA marks a field with no definition. Its xtype chooses title or HTML panel, any other
		// xtype is dropped, and only the last title is kept.
		if ("NA".equals(number)) {
			// taskform-htmlかどうかをチェックする
			// titleはpddを持っていないけど保持しておく
			String xtypeXpath = "/field/@xtype";
			node = (Node)xpath.evaluate(xtypeXpath,
					new InputSource(new StringReader(field)),
					XPathConstants.NODE);
			if (node == null) {
				return;
			}
			String xtype = node.getTextContent().trim();
			if ("taskform-title".equals(xtype)) {
				info.titleField = field;
				info.titleViewOrder = new Long(viewOrder);
			} else if ("taskform-html".equals(xtype)) {
				info.htmlMap.put(new Long(viewOrder), field);
			}
			return;
		}
		// fieldに紐づく項目
		info.fieldMap.put(new Long(viewOrder), field);
		// numberとfieldの関係を求めておく
		info.numberMap.put(new Long(number), field);
	}
	
	/**
	 * A definition with no field is placed after the last position and merged at once. Matched
	 * ones get their field's position and are merged later by convert.
	 */
	private void convertDefinition(XPath xPath, ConverterTo33.Info info, ProcessDataDefinition pdd, String field) throws XPathExpressionException {
		
		if (field == null) {
			pdd.setViewOrder(++ info.viewOrderMax);
			processDataDefinitionDao.merge(pdd);
			return;
		}
		
		String xpathText;
		
		String formcolumns = findValue(xPath, field, FIELD_VALUE_FORMCOLUMNS);
		// Resetting to the default first means a blank or non-numeric formcolumns value falls back
		// to DEFAULT_COLUMNS.
		pdd.setColumns(ProcessDataDefinition.DEFAULT_COLUMNS);
		setColumns(pdd, formcolumns);

		xpathText = "/field/value/description";
		String description = findValue(xPath, field, xpathText);
		// Overwritten only when the element exists; an empty element sets an empty description.
		if (description != null) {
			pdd.setDescription(description);
		}
		
		// Reverse lookup works because the field text passed in is the same string stored by
		// checkField.
		Long viewOrder = info.fieldMap.inverse().get(field);
		pdd.setViewOrder(viewOrder);
		
		// Only radio or checkbox select definitions carry button layout, and their detail is cast
		// to AbstractSelectDetail.
		if (pdd.getDataType() == ProcessDataDefinition.DataType.SELECT &&
				(pdd.getFormType() == ProcessDataDefinition.FormType.RADIO ||
				pdd.getFormType() == ProcessDataDefinition.FormType.CHECKBOX)) {
			
			AbstractSelectDetail detail = (AbstractSelectDetail)pdd.getDetail();
			
			String direction = findValue(xPath, field, "/field/value/direction");
			// The default is set first so that a blank or non-numeric direction leaves it in
			// place.
			detail.setButtonDirection(AbstractSelectDetail.DEFAULT_BUTTON_DIRECTION);
			// 内容が無い場合の考慮
			if (StringUtils.isNotBlank(direction)) {
				try {
					detail.setButtonDirection(new Integer(direction));
				} catch (NumberFormatException e) {
					// ignore
					// デフォルトのdirectionが設定される
					if (log.isWarnEnabled()) {
						log.warn(e.getMessage(), e);
					}
				}
			}
			// The columns element feeds the button rows, again with the default kept on blank or
			// bad input.
			String columns = findValue(xPath, field, "/field/value/columns");
			detail.setButtonRows(AbstractSelectDetail.DEFAULT_BUTTON_ROWS);
			// 内容が無い場合の考慮
			if (StringUtils.isNotBlank(columns)) {
				try {
					detail.setButtonRows(new Integer(columns));
				} catch (NumberFormatException e) {
					// ignore
					// デフォルトのrowsが設定される
					if (log.isWarnEnabled()) {
						log.warn(e.getMessage(), e);
					}
				}
			}
			
			pdd.setDetail(detail);
		}
	}
	
	/**
	 * Sets the columns from a formcolumns value. A blank or non-numeric value keeps the columns set
	 * before.
	 */
	private void setColumns(ProcessDataDefinition pdd, String formcolumns) {
		if (StringUtils.isNotBlank(formcolumns)) {
			try {
				pdd.setColumns(new Integer(formcolumns));
			} catch (NumberFormatException e) {
				// ignore
				// デフォルトのcolumnsが設定される
				if (log.isWarnEnabled()) {
					log.warn(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Re-parses the field text on each call. It returns trimmed text, or null when the node is
	 * absent, so callers can tell a missing element from a blank one.
	 */
	private String findValue(XPath xPath, String field, String xpathText) throws XPathExpressionException {
		Node node = (Node)xPath.evaluate(xpathText,
				new InputSource(new StringReader(field)),
				XPathConstants.NODE);
		if (node != null) {
			return node.getTextContent().trim();
		}
		return null;
	}
	
	/**
	 * The new definition takes the HTML field's position as its temporary view order, which the
	 * final sort in convert turns into its place among the other definitions.
	 */
	private void persistHtmlPanel(XPath xPath, ProcessModel processModel, long number, long viewOrder, String field) throws XPathExpressionException {

		ProcessDataDefinition pdd = new ProcessDataDefinition();
		pdd.setProcessModel(processModel);
		pdd.setProcessModelInfo(processModel.getProcessModelInfo());
		pdd.setName("comment");
		pdd.setDataType(ProcessDataDefinition.DataType.HTML_PANEL);
		pdd.setProcessDataDefinitionNumber(number);
		pdd.setViewOrder(viewOrder);
		
		String xpathText = "/field/value/contents";
		String contents = findValue(xPath, field, xpathText);
		// A panel field without contents produces no definition and no accessibility rows.
		if (contents == null) {
			return;
		}
		// contentsはBase64で格納されている
		contents = org.apache.commons.codec.binary.StringUtils.newStringUtf8(Base64.decodeBase64(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(contents)));
		pdd.setDescription(contents);
		
		setColumns(pdd, findValue(xPath, field, FIELD_VALUE_FORMCOLUMNS));

		processDataDefinitionDao.persist(pdd);
		// Adding it to the model's list lets the renumbering step in convert include it.
		processModel.getProcessDataDefinitions().add(pdd);
		
		// Grants read-only access on every node except gateways and events.
		for (com.pelvirio.bpms.core.model.Node n : processModel.getNodes()) {
			if (n.getNodeType() == com.pelvirio.bpms.core.model.Node.Type.GATEWAY) {
				continue;
			}
			if (n.getNodeType() == com.pelvirio.bpms.core.model.Node.Type.EVENT) {
				Event e = n.getEvent();
				// Because && binds tighter than ||, an event node is skipped when it has no event
				// or is neither START_EVENT_MESSAGE nor INTERMEDIATE_EVENT_MESSAGE_RECEIVE.
				if (e == null || e.getEventType() != Event.Type.START_EVENT_MESSAGE && e.getEventType() != Event.Type.INTERMEDIATE_EVENT_MESSAGE_RECEIVE) {
					continue;
				}
			}
			ProcessDataAccessibility pda = new ProcessDataAccessibility();
			pda.setAccessibility(ProcessDataAccessibility.Accessibility.READONLY);
			pda.setNode(n);
			pda.setProcessDataDefinition(pdd);
			processDataAccessibilityDao.persist(pda);
		}
	}
}
