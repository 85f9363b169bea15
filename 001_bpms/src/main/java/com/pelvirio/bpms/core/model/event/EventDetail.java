package com.pelvirio.bpms.core.model.event;

import java.io.Serializable;

/**
 * event boundary detail
 */

public interface EventDetail extends Serializable{
    //共通エレメントのネームスペース
    final static String NAMESPACE_URI = "event-detail";
}
