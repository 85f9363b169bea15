/*
 * Prints debug messages to standard output only while Console's -debug flag is set.
 */
package com.pelvirio.bpms.admin.app;

@Deprecated
public class DebugLogger {
	public DebugLogger() {
	}
	
	public void log(String message) {
		if (Console.debug) {
			System.out.println("  DEBUG: " + message);
		}
	}
}
