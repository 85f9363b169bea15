package com.pelvirio.bpms.core.exception;

/**
 * The message would make the discussion longer than it may grow.
 */
public class DiscussionTooLongException extends QbpmException {

}
