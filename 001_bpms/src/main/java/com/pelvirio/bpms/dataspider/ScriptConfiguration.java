/*
 * Holds the settings read from a dataspider-script XML element: connection host, port, credentials
 * and SSL flag, the service and script to run, execution and logging options, and the send and
 * receive parameter containers. With the accessor type set to NONE, JAXB binds only the annotated
 * fields, so any attribute missing from the XML leaves that field at its initial value. Getters
 * and setters expose each field, and toString builds a multi-line text summary.
 */
package com.pelvirio.bpms.dataspider;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// JAXB annotations
@XmlRootElement(name = "dataspider-script")
//prevent inherited annotation
@XmlAccessorType(XmlAccessType.NONE)
public class ScriptConfiguration {

	/**
	 * Host defaults to the loopback address and the next field's port to 7700, both held as
	 * strings when the attributes are absent.
	 */
	@XmlAttribute	
	private String host = "127.0.0.1";
	@XmlAttribute	private String port = "7700";
	/**
	 * User and password have no default and stay null when their attributes are missing.
	 */
	@XmlAttribute	private String user;
	@XmlAttribute	private String password;
	/**
	 * The boolean attributes stay false unless the XML sets them.
	 */
	@XmlAttribute(name = "ssl-enabled")
	private boolean sslEnabled = false;
	@XmlAttribute(name = "service-name")
	private String serviceName;
	@XmlAttribute(name = "script-name")	
	private String scriptName;

	/**
	 * Execution type is free text defaulting to default; nothing here checks it against a set of
	 * allowed values.
	 */
	@XmlAttribute(name = "execution-type")
	private String executionType = "default";

	@XmlAttribute(name = "enable-type-switch")
	private boolean enableTypeSwitch = false;
	@XmlAttribute(name = "enable-xml-log")
	private boolean enableXMLLog = false;
	@XmlAttribute(name = "log-level")
	private String logLevel = "NOTICE";
	/**
	 * Both containers start as empty objects, so their getters return non-null even when the send
	 * or receive element is missing, unless a setter later replaces them with null.
	 */
	@XmlElement(name = "send")
	private DataSpiderParameterContainer sendParam = new DataSpiderParameterContainer();
	@XmlElement(name = "receive")
	private DataSpiderParameterContainer receiveParam = new DataSpiderParameterContainer();

	public ScriptConfiguration() {
	}

	/**
	 * Writes one field per line, masks the password, and leaves out enableTypeSwitch and the two
	 * parameter containers.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("host: " + host).append('\n');
		sb.append("port: " + port).append('\n');
		sb.append("user: " + user).append('\n');
		sb.append("password: [PROTECTED]").append('\n');
		sb.append("sslEnabled: " + sslEnabled).append('\n');
		sb.append("serviceName: " + serviceName).append('\n');
		sb.append("scriptName: " + scriptName).append('\n');
		sb.append("executionType: " + executionType).append('\n');
		sb.append("enableXMLLog: " + enableXMLLog).append('\n');
		sb.append("logLevel: " + logLevel).append('\n');
		return sb.toString();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getExecutionType() {
		return executionType;
	}

	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}

	public boolean isEnableTypeSwitch() {
		return enableTypeSwitch;
	}

	public void setEnableTypeSwitch(boolean enableTypeSwitch) {
		this.enableTypeSwitch = enableTypeSwitch;
	}

	public boolean isEnableXMLLog() {
		return enableXMLLog;
	}

	public void setEnableXMLLog(boolean enableXMLLog) {
		this.enableXMLLog = enableXMLLog;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public DataSpiderParameterContainer getSendParam() {
		return sendParam;
	}

	public void setSendParam(DataSpiderParameterContainer sendParam) {
		this.sendParam = sendParam;
	}

	public DataSpiderParameterContainer getReceiveParam() {
		return receiveParam;
	}

	public void setReceiveParam(DataSpiderParameterContainer receiveParam) {
		this.receiveParam = receiveParam;
	}
}
