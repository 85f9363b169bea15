/*
 * Persists a string picked out of a message, held in name, with a generated id. A name of the form
 * p followed by digits names a process instance, and parseProcessInstanceId pulls out that number.
 */
package com.pelvirio.bpms.core.model.feed;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * どこかに流れてきたメッセージの特定注目文字列
 */
@Entity
@Table(name = "feed_topic")
public class Topic implements Serializable {
	private static final long serialVersionUID = Long.parseLong("$Rev: 14533 $".split(" ")[1]);
	/** ID */
	@Id
	@GeneratedValue
    private Long id;
	/** トピック文字列 */
	@Column(name = "name", length = 1000)
	private String name;

    /** Default constructor */
    public Topic() {
    }

	/**
	 * @param name
	 */
	public Topic(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * name が process instance 名であるか判定し、そうであれば process instance id を返す。
	 * p1234 => 1234
	 * @return id
	 */
	public Long parseProcessInstanceId() {
		// matches needs the whole name to fit: "p1234" gives 1234, "P1234" or "p12a" gives null. A
		// null name throws NullPointerException, and a digit run too large for a long makes
		// valueOf throw.
		if (name.matches("p\\d+"))
			return Long.valueOf(name.substring(1));
		else
			return null;
	}
}
