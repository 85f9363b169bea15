package com.pelvirio.bpms.core.model.trigger;

/**
 * One thing a trigger does when it fires; an element of TriggerActionList. Callers test for the
 * concrete type (Mail).
 */
public interface TriggerAction {
}
