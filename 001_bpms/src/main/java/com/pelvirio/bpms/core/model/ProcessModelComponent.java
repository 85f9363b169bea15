/*
 * Lets model parts report the ProcessModel revision they belong to.
 */
package com.pelvirio.bpms.core.model;

public interface ProcessModelComponent {
	
	/**
	 * @return モデルリビジョン(1世代分)のクラス
	 */
	public ProcessModel getProcessModel();
}
