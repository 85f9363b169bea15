/*
 * Contract for one version-up step, run through its no-argument execute method.
 */
package com.pelvirio.bpms.core.versionup;

public interface Converter {

  public void execute();
}
