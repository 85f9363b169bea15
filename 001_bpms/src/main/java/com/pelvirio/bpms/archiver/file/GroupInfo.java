package com.pelvirio.bpms.archiver.file;

import java.util.ArrayList;
import java.util.List;

/**
 * A group that an imported archive refers to: its id in the archive, the id of the group it is
 * mapped to here (null until chosen), and one description per place the archive uses it.
 */
public class GroupInfo {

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

	/**
	 * Adds one of three variants of a use, such as a swimlane assigning the group alone, the group
	 * with its subgroups, or both: description is this use, other the sibling variant and both the
	 * variant covering the two. When other is already present, this use completes it and it is
	 * replaced by both; when description or both is already present, nothing changes.
	 */
	public void addDescription(String description, String other, String both) {
		if (descriptions.contains(description) || descriptions.contains(both)) {
			return;
		}
		int index = descriptions.indexOf(other);
		if (index >= 0) {
			descriptions.set(index, both);
		} else {
			descriptions.add(description);
		}
	}
}
