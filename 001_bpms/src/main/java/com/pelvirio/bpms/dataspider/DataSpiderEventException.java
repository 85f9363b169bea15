/*
 * Carries the state of a failed integration event: the event instance, script configuration, sent
 * and received parameter maps, failure object, error type and message, exit status, and two
 * data-definition ids. Apart from the event instance given to the constructor, every field is
 * filled through setters. convertReadable prepares the parameter maps for display by replacing
 * values in place. Byte arrays that start with an XML declaration are reserialized as XML text,
 * other byte arrays become a size summary, and dates become formatted strings. Because the maps
 * are changed rather than copied, anyone holding them sees the converted values afterwards.
 */
package com.pelvirio.bpms.dataspider;

import com.zenlatix.ds.common.script.Failure;
import com.google.step2.util.XmlUtil;
import com.pelvirio.bpms.core.model.EventInstance;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.time.FastDateFormat;
import org.w3c.dom.Document;

/**
 * DataSpider連携の中間イベントを実行するときに発生した例外のラッパー。エラー情報と
 * 送受信パラメータを持つ。
 */
public class DataSpiderEventException extends Exception {

	private EventInstance eventInstance;

	private ScriptConfiguration scriptConfiguration;

	private Map<String, Object> sendParam;

	private Map<String, Object> receiveParam;

	private Failure failure;

	/**
	 * Starts as an empty string, so the getter returns "" rather than null until a value is set.
	 */
	private String errorType = "";

	private String errorMessage = "";

	private Long errorResultDataDefinitionId;

	private Long exitStatusDataDefinitionId;

	private Long exitStatus;

	public DataSpiderEventException(EventInstance eventInstance) {
		this.eventInstance = eventInstance;
	}

	/**
	 * Either map may be null and is then skipped. Running this a second time changes nothing,
	 * since converted values are no longer byte arrays or Dates.
	 */
	public void convertReadable() {
		if (sendParam != null) {
			convertMapReadable(sendParam);
		}
		if (receiveParam != null) {
			convertMapReadable(receiveParam);
		}
	}

	private void convertMapReadable(Map<String, Object> map) {
		// Loops over a copy of the keys so the map is not iterated while its values are being
		// replaced.
		Set<String> keySet = new HashSet<String>();
		keySet.addAll(map.keySet());
		for (String key : keySet) {
			Object o = map.get(key);
			if (o instanceof byte[]) {
				byte[] bytes = (byte[])o;
				try {
					// If parsing or transforming fails, the exception is ignored and control falls
					// through to the size summary below.
					if (maybeXml(bytes)) {
						InputStream is = new ByteArrayInputStream(bytes);
						Document doc = XmlUtil.getDocument(is);
						StringWriter sw = new StringWriter();
						TransformerFactory tfactory = TransformerFactory.newInstance();
						Transformer transformer = tfactory.newTransformer();
						transformer.transform(new DOMSource(doc), new StreamResult(sw));
						String xml = sw.toString();
						map.put(key, xml);
						continue;
					}
				} catch (Exception ignore){
				}
				// For example, a 1024-byte payload that is not XML becomes "binary data (1024
				// bytes)".
				map.put(key, "binary data (" + bytes.length + " bytes)");
			} else if (o instanceof Date) {
				// Formats the date with the shared pattern, for example a timestamp at 09:05:30
				// shows as its date followed by "09:05:30".
				map.put(key, dateFormat.format((Date)o));
			}
		}
	}

	/**
	 * Checks only whether the first five bytes spell "<?xml". Arrays shorter than five bytes are
	 * rejected, and content with leading whitespace or a byte-order mark does not pass.
	 */
	private boolean maybeXml(byte[] b) {
		if (b.length < 5) return false;
		if (b[0] == '<' && b[1] == '?' && b[2] == 'x' && b[3] == 'm' && b[4] == 'l') {
			return true;
		}
		return false;
	}

	/**
	 * FastDateFormat instances are thread-safe, so one static formatter is shared by all
	 * exceptions.
	 */
	private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public EventInstance getEventInstance() {
		return eventInstance;
	}

	public void setEventInstance(EventInstance eventInstance) {
		this.eventInstance = eventInstance;
	}

	public ScriptConfiguration getScriptConfiguration() {
		return scriptConfiguration;
	}

	public void setScriptConfiguration(ScriptConfiguration scriptConfiguration) {
		this.scriptConfiguration = scriptConfiguration;
	}

	public Map<String, Object> getSendParam() {
		return sendParam;
	}

	public void setSendParam(Map<String, Object> sendParam) {
		this.sendParam = sendParam;
	}

	public Map<String, Object> getReceiveParam() {
		return receiveParam;
	}

	public void setReceiveParam(Map<String, Object> receiveParam) {
		this.receiveParam = receiveParam;
	}

	public Failure getFailure() {
		return failure;
	}

	public void setFailure(Failure failure) {
		this.failure = failure;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Long getErrorResultDataDefinitionId() {
		return errorResultDataDefinitionId;
	}

	public void setErrorResultDataDefinitionId(Long errorResultDataDefinitionId) {
		this.errorResultDataDefinitionId = errorResultDataDefinitionId;
	}

	public Long getExitStatusDataDefinitionId() {
		return exitStatusDataDefinitionId;
	}

	public void setExitStatusDataDefinitionId(Long exitStatusDataDefinitionId) {
		this.exitStatusDataDefinitionId = exitStatusDataDefinitionId;
	}

	public Long getExitStatus() {
		return exitStatus;
	}

	public void setExitStatus(Long exitStatus) {
		this.exitStatus = exitStatus;
	}
}
