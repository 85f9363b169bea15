/*
 * Lets a method call in an expression go ahead only when the target's exact class is in the
 * allowed set, and then resolves it reflectively as usual.
 */
package com.pelvirio.bpms.core.el;

import java.util.List;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.MethodExecutor;
import org.springframework.expression.spel.support.ReflectiveMethodResolver;

public class SandboxMethodResolver extends ReflectiveMethodResolver {

	@Override
	public MethodExecutor resolve(
			EvaluationContext context,
			Object targetObject,
			String name,
			List<TypeDescriptor> argumentTypes) throws AccessException {

		// For example, calling toUpperCase() on a String result is denied, because String is not
		// in the set, and the AccessException names the class.
		if(!SandboxConstants.ARROWED_TARGET_CLASSES.contains(targetObject.getClass())){
			throw new AccessException("target class denied: " + targetObject.getClass().toString());
		}
		return super.resolve(context, targetObject, name, argumentTypes);
	}	
}
