/*
 * JAXB-bound settings for a message-throw intermediate event in the event-detail namespace,
 * holding the message type, mail body, url, a script configuration and an http-send configuration.
 * Only annotated fields are bound, and any element absent from the XML leaves its field null.
 * rewriteDataDefinitionId remaps data-definition ids in place after definitions receive new ids:
 * it changes placeholders in the mail body and entries in every parameter list it reaches. Entries
 * with no mapping are dropped, while unmapped body placeholders are left as they are. The
 * accessors are plain field reads and writes.
 */
package com.pelvirio.bpms.core.model.event;

import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.dataspider.DataSpiderParameterContainer;
import com.pelvirio.bpms.dataspider.ScriptConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * メッセージ送信要素の設定をまとめたオブジェクト
 * message-throw-intermediate-event-detail エレメントに対応する
 * <message-throw-intermediate-event-detail>
 *     <message-type>SMTP</message-type>
 *     <smtp-content>テスト本文です。</smtp-content>
 * </message-throw-intermediate-event-detail>
 */
@XmlRootElement(name = "message-throw-intermediate-event-detail", namespace = EventDetail.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class MessageThrowIntermediateEventDetail implements EventDetail {

    /**
     * Bound to the message-type element by constant name, so renaming a constant breaks XML
     * already stored with the old name.
     */
    public static enum MessageType {
        /**送信メールタイプ*/
        SMTP,
        /**http-send等のメッセージ送信タイプ*/
        HTTP,
        /**データスパイダースクリプト*/
        DATA_SPIDER,
    }

    /**「メッセージの種類」*/
    @XmlElement(name = "message-type", namespace = EventDetail.NAMESPACE_URI)
    private MessageType messageType;

    /**「送信メールの内容」*/
    @XmlElement(name = "smtp-content", namespace = EventDetail.NAMESPACE_URI)
    private String smtpContent;

    /**
     * Null when the url element is absent.
     */
    @XmlElement(name = "url", namespace = EventDetail.NAMESPACE_URI)
    private String url;

    /**
     * Null unless the XML has a dataspider-script element; rewriteDataDefinitionId skips it when
     * null.
     */
    @XmlElement(name = "dataspider-script", namespace = EventDetail.NAMESPACE_URI)
    private ScriptConfiguration scriptConfiguration;

    /**
     * Null unless the XML has an http-send element; rewriteDataDefinitionId skips it when null.
     */
    @XmlElement(name = "http-send", namespace = EventDetail.NAMESPACE_URI)
    private HttpSendConfiguration httpSendConfiguration;

    /**
     * definitionMap is keyed by the old definition id, and each value's getId() is the new id; the
     * method changes this object and its nested parameter objects rather than returning a copy.
     */
    public void rewriteDataDefinitionId(Map<Long, ProcessDataDefinition> definitionMap) {
        // Skipped for both null and empty bodies, so no matcher runs on a null string.
        if (!StringUtils.isEmpty(smtpContent)) {
            // String keys are used so the digits captured by the regex can be looked up directly;
            // key 3 whose value has id 12 gives "3" -> "12".
            Map<String, String> ids = new HashMap<String, String>();
            for (Map.Entry<Long, ProcessDataDefinition> e : definitionMap.entrySet()) {
                ids.put(String.valueOf(e.getKey()), String.valueOf(e.getValue().getId()));
            }
            // Rewrites placeholders: with key 3 mapped to a definition with id 12,
            // ${data['3']!} becomes ${data['12']!}. Keys are Long, so only digits and a minus
            // sign reach the pattern. All placeholders are rewritten in one pass, and
            // quoteReplacement keeps $ from being read as a group reference.
            Matcher m = Pattern.compile("\\$\\{data\\['(-?\\d+)'\\]!\\}").matcher(smtpContent);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // A placeholder whose id has no mapping is written back unchanged through
                // m.group(), not removed.
                String id = ids.get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(
                    id != null ? "${data['" + id + "']!}" : m.group()));
            }
            // Copies the text after the last placeholder; without it the body would be cut off
            // there.
            m.appendTail(sb);
            smtpContent = sb.toString();
        }

        if (httpSendConfiguration != null){
            ParameterContainer sendParam = httpSendConfiguration.getSendParam();
            if (sendParam != null && sendParam.getData() != null){
                Iterator<DataParameterConfiguration> iterator =   sendParam.getData().iterator();
                while(iterator .hasNext()){
                    DataParameterConfiguration config = iterator .next();
                    // An entry is kept only if its definition id is a map key; otherwise
                    // iterator.remove drops it, which needs a list that supports removal, such as
                    // the default ArrayList.
                    if (definitionMap.containsKey(config.getDefinitionId())) {
						config.setDefinitionId(definitionMap.get(config.getDefinitionId()).getId());
					}
                    else {
						iterator.remove();
					}
                }
            }
        }

        if (scriptConfiguration != null){
            // The script's send and receive lists follow the same rule as the http-send list:
            // remap when mapped, remove when not.
            DataSpiderParameterContainer sendParam = scriptConfiguration.getSendParam();
            if (sendParam != null && sendParam.getData() != null){
                Iterator<DataParameterConfiguration> iterator =   sendParam.getData().iterator();
                while(iterator .hasNext()){
                    DataParameterConfiguration config = iterator .next();
                    if (definitionMap.containsKey(config.getDefinitionId())) {
						config.setDefinitionId(definitionMap.get(config.getDefinitionId()).getId());
					}
                    else {
						iterator.remove();
					}
                }
            }

            DataSpiderParameterContainer receiveParam = scriptConfiguration.getReceiveParam();
            if (receiveParam != null && receiveParam.getData() != null){
                Iterator<DataParameterConfiguration> iterator =   receiveParam.getData().iterator();
                while(iterator .hasNext()){
                    DataParameterConfiguration config = iterator .next();
                    if (definitionMap.containsKey(config.getDefinitionId())) {
						config.setDefinitionId(definitionMap.get(config.getDefinitionId()).getId());
					}
                    else {
						iterator.remove();
					}
                }

                // The error and exit-status entries are single values, so an unmapped one is
                // cleared to null instead of removed. Both steps sit inside the receive data null
                // check and run only when that list is non-null.
                DataParameterConfiguration errorConfig = receiveParam.getError();
                if (errorConfig!=null){
                	if (definitionMap.containsKey(errorConfig.getDefinitionId())){
                		errorConfig.setDefinitionId(definitionMap.get(errorConfig.getDefinitionId()).getId());
                	}else{
                		receiveParam.setError(null);
                	}
                }

                DataParameterConfiguration exitStatusConfig = receiveParam.getExitStatus();
                if (exitStatusConfig!=null){
                	if (definitionMap.containsKey(exitStatusConfig.getDefinitionId())){
                		exitStatusConfig.setDefinitionId(definitionMap.get(exitStatusConfig.getDefinitionId()).getId());
                	}else{
                		receiveParam.setExitStatus(null);
                	}
                }
            }
        }
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getSmtpContent() {
        return smtpContent;
    }

    public void setSmtpContent(String smtpContent) {
        this.smtpContent = smtpContent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ScriptConfiguration getScriptConfiguration() {
        return scriptConfiguration;
    }

    public void setScriptConfiguration(ScriptConfiguration scriptConfiguration) {
        this.scriptConfiguration = scriptConfiguration;
    }

	public HttpSendConfiguration getHttpSendConfiguration() {
		return httpSendConfiguration;
	}

	public void setHttpSendConfiguration(HttpSendConfiguration httpSendConfiguration) {
		this.httpSendConfiguration = httpSendConfiguration;
	}
}
