/*
 * Integer priorities for the kinds of scheduled work: a larger value means higher priority, so
 * timer events rank highest and notifications lowest.
 */
package com.pelvirio.bpms.core.timer;

public interface Priority {

	/* 数値が大きいほど優先度が高い */
	/** 通知処理 */
	static final int WORKITEM_NOTIFY = 5;
	/** Mail送信要求処理 */
	static final int MESSAGE_QUEUE = 15;
	/** WorkitemTimeout実行処理 */
	static final int WORKITEM_DEADLINE = 10;
	/** タイマー処理 */
	static final int TIMER_EVENT = 20;

}
