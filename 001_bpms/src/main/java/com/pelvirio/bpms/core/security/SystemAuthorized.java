package com.pelvirio.bpms.core.security;

import com.pelvirio.bpms.core.model.SystemAuthority;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The current user must hold at least one of the given system authorities before the method runs.
 *
 * @see com.pelvirio.bpms.core.security.AuthorityCheckAspect
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SystemAuthorized {

	SystemAuthority.Type[] types();

}
