/*
 * Converts process values to and from the payload types of an external integration, in both
 * directions. toDataSpider switches on a value's data type and returns a plain Java value, either
 * as is, as a BigDecimal, as a java.util.Date, or as UTF-8 bytes produced by the select, user and
 * file parsers. fromDataSpider takes such a payload, casts it to the type the form field expects,
 * and writes it into the form. Select and user payloads must also match the form or a stored user
 * before they are written. Every failure in either direction comes out as a
 * DataConversionException that carries the cause.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.formdata.DataCurrency;
import com.pelvirio.bpms.core.model.formdata.DataDate;
import com.pelvirio.bpms.core.model.formdata.DataDatetime;
import com.pelvirio.bpms.core.model.formdata.DataDecimal;
import com.pelvirio.bpms.core.model.formdata.DataDiscussion;
import com.pelvirio.bpms.core.model.formdata.DataFile;
import com.pelvirio.bpms.core.model.formdata.DataFile2;
import com.pelvirio.bpms.core.model.formdata.DataList;
import com.pelvirio.bpms.core.model.formdata.DataLong;
import com.pelvirio.bpms.core.model.formdata.DataMultipleSelect;
import com.pelvirio.bpms.core.model.formdata.DataQuser;
import com.pelvirio.bpms.core.model.formdata.DataSelect;
import com.pelvirio.bpms.core.model.formdata.DataSingleSelect;
import com.pelvirio.bpms.core.model.formdata.DataString;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.processdata.InstanceDate;
import com.pelvirio.bpms.core.model.processdata.InstanceDatetime;
import com.pelvirio.bpms.core.model.processdata.InstanceDecimal;
import com.pelvirio.bpms.core.model.processdata.InstanceFile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.model.processdata.InstanceList;
import com.pelvirio.bpms.core.model.processdata.InstanceLong;
import com.pelvirio.bpms.core.model.processdata.InstanceMultipleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceQuser;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceSingleSelect;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.model.processdata.UploadFile;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.activation.FileTypeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * コアエンジンとDataSpiderでデータをやりとりするためのマッパークラス。
 *
 */
@Component
public class DataMapper {
	private static final Logger log = LoggerFactory.getLogger(DataMapper.class);

	@Autowired
	private QuserParser quserParser;
	@Autowired
	private SelectParser selectParser;
	@Autowired
	private QuserDao quserDao;
	@Autowired
	private FileTypeMap mimeFileTypeMap;
	@Autowired
	private File2Parser file2Parser;

	/**
	 * 通常の送信データからDataSpider連携用のデータへ
	 *
	 * @param pdi フォームに関連づけられたデータ要素
	 * @return 変換後のデータ。値がNULLの場合はnull
	 *
	 * 送信データの場合、基本的にnull値は無視する
	 */
	public Object toDataSpider(ProcessDataInstance pdi)
			throws DataConversionException {

		// Delegates with skipNull true, so a value whose getValue() is null comes back as null
		// before any type is checked.
		return toDataSpider(pdi, true);
	}

	/**
	 * 同上
	 *
	 * @param skipNull Nullデータのとき処理をスキップする場合はtrue
	 */
	public Object toDataSpider(ProcessDataInstance pdi, boolean skipNull)
			throws DataConversionException {

		// With skipNull false, a null value still goes through the switch: LONG, DATE and DATETIME
		// return null, STRING returns its null value, and QUSER returns an empty byte array.
		if (skipNull && pdi.getValue() == null) {
			return null;
		}
		try {
			Object value;
			switch (pdi.getProcessDataDefinition().getDataType()) {
			case STRING:
			case CURRENCY:
			case DISCUSSION:
				value = pdi.getValue();
				break;
			case LONG:
				// This check is needed because building the BigDecimal unboxes the Long, and a
				// null Long would throw.
				if (((InstanceLong)pdi).getValue() == null) {
					return null;
				}
				// For example, 42 becomes the BigDecimal 42 with scale 0, which is the type
				// fromDataSpider reads back for LONG.
				value = new BigDecimal(((InstanceLong) pdi).getValue());
				break;
			case DECIMAL:
				value = ((InstanceDecimal) pdi).getValue();
				break;
			case DATE:
				Date date = ((InstanceDate) pdi).getValue();
				if (date == null) {
					return null;
				}
				// Copies only the millisecond instant, so the result is a plain java.util.Date and
				// not the java.sql subtype.
				value = new java.util.Date(date.getTime());
				break;
			case DATETIME:
				Timestamp timestamp = ((InstanceDatetime) pdi).getValue();
				if (timestamp == null) {
					return null;
				}
				value = new java.util.Date(timestamp.getTime());
				break;
			case SINGLE_SELECT:
				SelectAdapter singleSelectAdapter = new SelectAdapter((InstanceSingleSelect)pdi);
				// The select is marshalled to text by selectParser and sent as UTF-8 bytes; the
				// two select cases below follow the same path.
				value = selectParser.marshal(singleSelectAdapter).getBytes("UTF-8");
				break;
			case MULTIPLE_SELECT:
				SelectAdapter multipleSelectAdapter = new SelectAdapter((InstanceMultipleSelect)pdi);
				value = selectParser.marshal(multipleSelectAdapter).getBytes("UTF-8");
				break;
			case SELECT:
				SelectAdapter selectAdapter = new SelectAdapter((InstanceSelect)pdi);
				value = selectParser.marshal(selectAdapter).getBytes("UTF-8");
				break;
			case QUSER:
				Quser quser  = ((InstanceQuser) pdi).getValue();
				if (quser == null) {
					// A missing user is sent as a zero-length byte array rather than null, so the
					// receiving side always gets a byte payload for this type.
					return new byte[0];
				}
				QuserAdapter quserAdapter = new QuserAdapter(quser);
				value = quserParser.marshal(quserAdapter).getBytes("UTF-8");
				break;
			case LIST:
				value = ((InstanceList)pdi).getValue();
				break;
			case FILE:
				value = ((InstanceFile) pdi).getValueByteArray();
				break;
			case FILE2:
				File2Adapter file2Adapter = new File2Adapter((InstanceFile2)pdi);
				value = file2Parser.marshal(file2Adapter).getBytes("UTF-8");
				break;
			default:
				// Unknown types throw here, and the catch below wraps them like any other
				// conversion failure.
				throw new IllegalArgumentException("No mapper exists for " + pdi.getDataType());
			}
			return value;
		}
		catch(Exception e) {
			// Wraps every failure, including class-cast and encoding errors, as one checked
			// exception with the cause kept.
			throw new DataConversionException("send data conversion error", e);
		}
	}


	/**
	 * DataSpiderから受け取ったデータをフォームに設定する
	 *
	 * @param data DataSpiderから受け取ったデータ
	 * @param paramName ファイル型の場合にアップロードされたファイル名を取得する
	 * @throws DataConversionException 型が合わないときや受け取ったデータが壊れていたときにスローされる
	 */
	public void fromDataSpider(FormData form, Object data, String paramName)
			throws DataConversionException {

		// Passes an empty node name; nodeName is used only for DISCUSSION fields.
		fromDataSpider(form, data, paramName, "");
	}

	/**
	 * 同上
	 *
	 * @param nodeName 掲示板データの場合、コンソールに設定されるノード名
	 */
	public void fromDataSpider(FormData form, Object data, String paramName, String nodeName)
			throws DataConversionException {

		try {
			// The data must already be the Java type this form type expects: String, BigDecimal,
			// java.util.Date or byte[]. Any other type raises a ClassCastException, which the
			// catch wraps.
			switch (form.getDataType()) {
			case STRING:
				((DataString)form).setValue((String)data);
				break;
			case LONG:
				((DataLong)form).setValue(((BigDecimal)data).longValueExact());
				break;
			case DECIMAL:
				((DataDecimal)form).setValue((BigDecimal)data);
				break;
			case DATE:
				// The time of day, and for some subtypes part of the date, is reset according to
				// the field's subtype, so the stored value keeps only the precision the field
				// shows.
				Date date = normalizeDate((java.util.Date)data, form.getSubType());
				((DataDate)form).setValue(date);
				break;
			case DATETIME:
				Timestamp timestamp = new Timestamp(((java.util.Date)data).getTime());
				((DataDatetime)form).setValue(timestamp);
				break;
			case SINGLE_SELECT:
				// The unmarshalled selection is written only if it matches this form's field;
				// otherwise the field is left unchanged and a conversion error is raised.
				SelectAdapter singleSelectAdapter = selectParser.unmarshal((byte[])data);
				if (singleSelectAdapter.matches((DataSingleSelect)form)) {
					((DataSingleSelect)form).setValue(singleSelectAdapter.getSingleSelectValue());
				} else {
					throw new DataConversionException();
				}
				break;
			case MULTIPLE_SELECT:
				SelectAdapter multipleSelectAdapter = selectParser.unmarshal((byte[])data);
				if (multipleSelectAdapter.matches((DataMultipleSelect)form)) {
					((DataMultipleSelect)form).setValue(multipleSelectAdapter.getMultipleSelectValue());
				} else {
					throw new DataConversionException();
				}
				break;
			case SELECT:
				DataSelect selectForm = (DataSelect)form;
				SelectAdapter selectAdapter = selectParser.unmarshal((byte[])data);
				if (!selectAdapter.matches(selectForm)) {
					throw new DataConversionException();
				} else {
					selectForm.setSelects(selectAdapter.getSelects());
				}
				break;
			case QUSER:
				QuserAdapter quserAdapter = quserParser.unmarshal((byte[])data);
				// The payload is trusted only for its id: the stored user is looked up and
				// compared with the payload, and the stored instance, not the unmarshalled one, is
				// put on the form.
				Quser existingUser = quserDao.find(quserAdapter.getId());
				if (quserAdapter.match(existingUser)) {
					((DataQuser)form).setValue(existingUser);
				} else {
					throw new DataConversionException();
				}
				break;
			case LIST:
				// Payload bytes are decoded as UTF-8, the same charset the marshalling side
				// encodes with.
				String list = new String((byte[])data, "UTF-8");
				((DataList)form).setValue(list);
				break;
			case DISCUSSION:
				((DataDiscussion)form).setConsole((String)data);
				((DataDiscussion)form).consumeConsole(nodeName);
				break;
			case FILE:
				// paramName is used both as the stored file name and as the key for the MIME type
				// lookup, so a name with a known extension gets a matching content type.
				UploadFile file = new UploadFile();
				file.setValue((byte[])data);
				file.setContentType(mimeFileTypeMap.getContentType(paramName));
				file.setFileName(paramName);
				((DataFile)form).setUploadFile(file);
				break;
			case FILE2:
				File2Adapter adapter = file2Parser.unmarshal((byte[])data);
				// The temporary files are created before their file, name and content-type lists
				// are copied into the form.
				adapter.createTemporaryFiles();
				DataFile2 form2 = (DataFile2)form;
				form2.setUpload(adapter.getTempFiles());
				form2.setUploadFileName(adapter.getTempNames());
				form2.setUploadContentType(adapter.getTempContentTypes());
				break;
			case CURRENCY:
				((DataCurrency)form).setValue((BigDecimal)data);
				break;
			default:
				throw new IllegalArgumentException("No mapper exists for " + form.getDataType());
			}
		} catch (Exception e) {
			// This also catches the DataConversionExceptions thrown by the mismatch branches above
			// and wraps them once more, so callers always get the "receive data conversion error"
			// message.
			log.warn("Data Type Mismatch");
			throw new DataConversionException("receive data conversion error", e);
		}
	}

	/**
	 * Clears the time of day using the default time zone, then resets more fields by subtype. For
	 * example, a DATE_YM value of the 15th at 13:45 becomes the 1st at 00:00 of the same month.
	 */
	public Date normalizeDate(java.util.Date date, ProcessDataDefinition.SubType subtype) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// DATE_MD sets the year to 2000, which means only the month and day vary between values.
		// DATE_Y keeps only the year. Any other subtype only loses its time of day.
		switch (subtype) {
		case DATE_YM:
			cal.set(Calendar.DATE, 1);
			break;
		case DATE_MD:
			cal.set(Calendar.YEAR, 2000);
			break;
		case DATE_Y:
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DATE, 1);
			break;
		}
		return new Date(cal.getTimeInMillis());
	}
}
