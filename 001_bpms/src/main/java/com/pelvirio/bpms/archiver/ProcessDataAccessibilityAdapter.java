/*
 * Specializes EnumAdapter for ProcessDataAccessibility.Accessibility by returning every constant
 * of that enum from getValues.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.parser.EnumAdapter;

public class ProcessDataAccessibilityAdapter extends EnumAdapter<ProcessDataAccessibility.Accessibility> {

	@Override
	public ProcessDataAccessibility.Accessibility[] getValues() {
		return ProcessDataAccessibility.Accessibility.values();
	}

}
