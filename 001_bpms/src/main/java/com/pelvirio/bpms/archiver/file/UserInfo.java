package com.pelvirio.bpms.archiver.file;

import java.util.ArrayList;
import java.util.List;

/**
 * A user that an imported archive refers to: its id in the archive, the id of the user it is
 * mapped to here (null until chosen), and one description per place the archive uses it.
 */
public class UserInfo {

	private long originalId;

	private Long mappedId;

	private List<String> descriptions = new ArrayList<String>();

	public long getOriginalId() {
		return originalId;
	}

	public void setOriginalId(long originalId) {
		this.originalId = originalId;
	}

	public Long getMappedId() {
		return mappedId;
	}

	public void setMappedId(Long mappedId) {
		this.mappedId = mappedId;
	}

	public List<String> getDescriptions() {
		return descriptions;
	}

	/**
	 * A description already present is not added again.
	 */
	public void addDescription(String description) {
		if (!descriptions.contains(description)) {
			descriptions.add(description);
		}
	}
}
