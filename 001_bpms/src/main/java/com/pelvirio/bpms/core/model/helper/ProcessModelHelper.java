/*
 * Picks CSS class strings for showing a process model and builds its view id. The ProcessModelInfo
 * overload returns fixed classes when the latest model is absent or its state is off. Otherwise it
 * hands the version and activation time to the second overload.
 */
package com.pelvirio.bpms.core.model.helper;

import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.sql.Timestamp;

public class ProcessModelHelper {

	private static long JUDGEMENT_PERIOD = 604800000L; // 7日＝604800000ms.

	// 最新モデルの状態と有効化からの経過時間に応じたCSSクラスを返す
	public static String getCssClass(ProcessModelInfo mm) {
		ProcessModel pm = mm.getLatestProcessModel();
		if (pm == null) {
			return "model not-activated";
		}
		if (pm.getState() == false) {
			return "model not-active";
		} else {
			return getCssClass(pm.getVersion(), pm.getActivateDatetime());
		}
	}

	public static String getCssClass(long version, Timestamp activate_date) {
		if (activate_date == null) {
			return "model";
		}

		CurrentTimestamp now = new CurrentTimestamp();
		long elapseMS = now.getTime() - activate_date.getTime();

		// Example: an activation two days ago gives 172800000 ms, which is inside the window, so
		// version 1 yields "model new" and any other version yields "model update".
		if (elapseMS < JUDGEMENT_PERIOD) {
			if (version == 1) {
				return "model new";
			} else {
				return "model update";
			}
		} else {
			return "model";
		}

	}

	public static String getProcessModelIdForView(Long id) {
		if (id == null) {
			return "";
		}
		return new StringBuilder().append('m').append(id.toString()).toString();
	}

}
