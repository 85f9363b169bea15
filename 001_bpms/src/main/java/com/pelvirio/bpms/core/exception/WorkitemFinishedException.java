package com.pelvirio.bpms.core.exception;

/**
 * The workitem has already finished, so its discussion takes no more messages.
 */
public class WorkitemFinishedException extends QbpmException {

}
