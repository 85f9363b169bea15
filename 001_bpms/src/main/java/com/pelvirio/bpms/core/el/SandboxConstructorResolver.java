/*
 * Refuses every constructor call in a sandboxed expression. resolve always throws AccessException,
 * so no expression can create objects through this resolver.
 */
package com.pelvirio.bpms.core.el;

import java.util.List;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.AccessException;
import org.springframework.expression.ConstructorExecutor;
import org.springframework.expression.ConstructorResolver;
import org.springframework.expression.EvaluationContext;

public class SandboxConstructorResolver implements ConstructorResolver {

	@Override
	public ConstructorExecutor resolve(
			EvaluationContext context,
			String typeName,
			List<TypeDescriptor> argumentTypes) throws AccessException {
		throw new AccessException("operation not allowed");
	}
}
