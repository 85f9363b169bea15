/*
 * Event handler contract that adds script configuration validation, reporting problems as
 * InvalidConfigurationException.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.event.EventHandler;

/**
 * configValidate用インタフェース
 */
public interface IntermediateEventMessageThrowDataSpiderService extends EventHandler {
	public void validateConfig(ScriptConfiguration scriptConfig) throws InvalidConfigurationException;
}
