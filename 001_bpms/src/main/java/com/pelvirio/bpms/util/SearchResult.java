package com.pelvirio.bpms.util;

import java.util.List;

/**
 * One page of results and the number of matches over all pages.
 */
public class SearchResult<T> {

	private List<T> results;

	private Long resultCount;

	/**
	 * The count starts as the size of the page, which is the total when nothing was paged; a
	 * paged search sets the total with setResultCount.
	 */
	public SearchResult(List<T> results) {
		this.results = results;
		this.resultCount = Long.valueOf(results.size());
	}

	public List<T> getResults() {
		return results;
	}

	public Long getResultCount() {
		return resultCount;
	}

	public void setResultCount(Long resultCount) {
		this.resultCount = resultCount;
	}
}
