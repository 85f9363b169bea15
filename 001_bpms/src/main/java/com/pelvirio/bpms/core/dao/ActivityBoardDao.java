/*
 * Extends GenericJpaDao for ActivityBoard and adds one single-result lookup keyed on a
 * ProcessModelInfo plus a boxed Long node number.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ActivityBoard;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface ActivityBoardDao extends GenericJpaDao<ActivityBoard, Long> {

	ActivityBoard queryByProcessModelInfoAndNodeNumber(
		ProcessModelInfo processModelInfo, Long nodeNumber);

}
