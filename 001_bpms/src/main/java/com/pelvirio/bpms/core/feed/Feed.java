package com.pelvirio.bpms.core.feed;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A news feed that FeedFetchJob fetches. Rows come from the initial data SQL. Feeds of one name
 * are alternatives by language; a null language is the default.
 */
@Entity
@Table(name = "feed")
public class Feed {

	@Id
	@GeneratedValue
	private Long id;

	@Column(nullable = false, length = 1000)
	private String name;

	@Column(nullable = false, length = 1000)
	private String url;

	@Column
	private String language;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getLanguage() {
		return language;
	}

}
