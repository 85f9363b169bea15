/*
 * Sorted map from Long keys to GroupInfo, iterated in ascending key order.
 */
package com.pelvirio.bpms.archiver.file;

import java.util.TreeMap;

public class GroupMap extends TreeMap<Long, GroupInfo> {
}
