/*
 * Builds a SpEL evaluation context in which the standard defaults are replaced by the sandbox
 * pieces: no constructors, methods and properties only on allowed classes, and no type references.
 * Both constructors call init after super so that the replacements override what the standard
 * context set up.
 */
package com.pelvirio.bpms.core.el;

import com.google.common.collect.Lists;

import org.springframework.expression.ConstructorResolver;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.MethodResolver;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypeLocator;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SandboxEvaluationContext extends StandardEvaluationContext {

	public SandboxEvaluationContext(){
		
		super();
		init();
	}

	public SandboxEvaluationContext(Object rootObject){
		
		super(rootObject);
		init();
	}
	
	private void init(){
		
		// Each setter replaces the whole list, so only the sandbox resolver or accessor is
		// consulted and the standard reflective ones are gone.
		this.setConstructorResolvers(Lists.newArrayList((ConstructorResolver)(new SandboxConstructorResolver())));
		this.setMethodResolvers(Lists.newArrayList((MethodResolver)(new SandboxMethodResolver())));	
		this.setPropertyAccessors(Lists.newArrayList((PropertyAccessor)(new SandboxPropertyAccessor())));
		// Every type lookup throws, which blocks T(...) references and the static calls and fields
		// reached through them.
		this.setTypeLocator(new TypeLocator(){
			@Override
			public Class<?> findType(String typename)
					throws EvaluationException {
				throw new EvaluationException("operation not allowd");
			}});	
	}
}
