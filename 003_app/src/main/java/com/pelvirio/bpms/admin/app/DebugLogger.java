/*
 * Prints a message to standard output with a DEBUG prefix, only while Console.debug is set.
 */
package com.pelvirio.bpms.admin.app;

@Deprecated
public class DebugLogger {
	
	public void log(String message) {

		if (Console.debug) {
			System.out.println("  DEBUG: " + message);
		}

	}	
}
