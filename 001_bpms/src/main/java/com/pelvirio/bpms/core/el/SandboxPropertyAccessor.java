/*
 * Restricts property reads and writes to objects whose exact class is in the allowed set. Because
 * this is the context's only accessor, a false answer means the property is not found.
 */
package com.pelvirio.bpms.core.el;

import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.ReflectivePropertyAccessor;

public class SandboxPropertyAccessor extends ReflectivePropertyAccessor {

	@Override
	public boolean canRead(EvaluationContext context, Object target, String name) throws AccessException {

		// Returning false instead of throwing lets SpEL report the property as unreadable. For
		// example, reading a property of a String value is refused.
		if(target == null
				||!SandboxConstants.ARROWED_TARGET_CLASSES.contains(target.getClass())){
			return false;
		}else{
			return super.canRead(context, target, name);
		}
	}

	@Override
	public boolean canWrite(EvaluationContext context, Object target, String name) throws AccessException {

		if(target == null
				||!SandboxConstants.ARROWED_TARGET_CLASSES.contains(target.getClass())){
			return false;
		}else{
			return super.canWrite(context, target, name);
		}
	}
}
