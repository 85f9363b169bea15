package com.pelvirio.bpms.core.exception;

/**
 * The current user may not write to the discussion through this workitem.
 */
public class DiscussionAccessException extends QbpmException {

}
