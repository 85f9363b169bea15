/*
 * JAXB-bound parameter container that adds two optional elements, "exit-status" and "error", to
 * the inherited container. Each is a DataParameterConfiguration.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.model.event.DataParameterConfiguration;
import com.pelvirio.bpms.core.model.event.ParameterContainerNoNS;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * イベントに関連づけられたconfigにおいて、送信、受信、DataSpiderからの戻りパラメータ
 * に対応するパラメータコンテナー
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DataSpiderParameterContainer extends ParameterContainerNoNS {

	/**
	 * Because the access type is NONE, only fields annotated like this one are bound; any other
	 * field in this class is ignored by JAXB.
	 */
	@XmlElement(name = "exit-status")
	private DataParameterConfiguration exitStatus;

	@XmlElement(name = "error")
	private DataParameterConfiguration error;

	public DataParameterConfiguration getError() {
		return error;
	}

	public void setError(DataParameterConfiguration error) {
		this.error = error;
	}

	public DataParameterConfiguration getExitStatus() {
		return exitStatus;
	}

	public void setExitStatus(DataParameterConfiguration exitStatus) {
		this.exitStatus = exitStatus;
	}
}
