/*
 * JAXB-bound timer start event detail in the event-detail namespace, holding an initialization
 * type, an optional count and any number of cron expressions.
 */
package com.pelvirio.bpms.core.model.event;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * タイマースタート要素のパラメタを保持するためのマッピング用のオブジェクト
  *<timer-start-event-detail>
  *  <cron>...</cron>
  *</timer-start-event-detail>
 */
@XmlRootElement(name = "timer-start-event-detail",namespace = EventDetail.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class TimerStartEventDetail implements EventDetail {

	//初期化の種類 default:SINGLE
	public enum InitType{
		/**
		 * Default held by the field below when init-type is absent.
		 */
		SINGLE,
		MULTIPLE,
		MULTIPLE_AUTO_ALLOCATE
	}
	@XmlElement(name = "init-type", namespace = EventDetail.NAMESPACE_URI)
	private InitType initType = InitType.SINGLE;

	/**
	 * Null unless init-count is present in the XML.
	 */
	@XmlElement(name = "init-count", namespace = EventDetail.NAMESPACE_URI)
	private Integer initCount = null;

    /**
     * Each repeated cron element becomes one list entry.
     */
    @XmlElement(name = "cron", namespace = EventDetail.NAMESPACE_URI)
    private List<String> cron = new ArrayList<String>();

    public List<String> getCron() {
		return cron;
	}

	public void setCron(List<String> cron) {
		this.cron = cron;
	}

	/**
	 * Replaces the whole list with a new one-element list and discards any earlier expressions.
	 */
	public void setCron(String cron) {
		this.cron = Lists.newArrayList(cron);
	}

	public InitType getInitType() {
		return initType;
	}

	public void setInitType(InitType initType) {
		this.initType = initType;
	}

	public Integer getInitCount() {
		return initCount;
	}

	public void setInitCount(Integer initCount) {
		this.initCount = initCount;
	}


}
