/*
 * Gates actions by product edition. Before an action method runs, intercept reads an EditionAccess
 * annotation from that method, or from the action class if the method has none. It then checks the
 * annotation's allow or deny list against the edition from QbpmConfiguration. Unannotated actions
 * always run, and a refused call throws AuthorityViolationException instead of invoking the
 * action.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmConfiguration.Edition;
import com.pelvirio.bpms.core.security.AuthorityViolationException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("editionInterceptor")
@Scope("singleton")
public class EditionInterceptor extends AbstractInterceptor {
  private static final Logger log = LoggerFactory.getLogger(EditionInterceptor.class);

  @Autowired
  private QbpmConfiguration qbpmConfiguration;

  private static final Class<?>[] emptyParameter = new Class[0];

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {
    String methodName = invocation.getProxy().getMethod();
    Class<? extends Object> targetClass = invocation.getAction().getClass();

    // Only a public method with no parameters is found, inherited ones included. A proxy method
    // name with no such method throws NoSuchMethodException before any check.
    Method targetMethod = targetClass.getMethod(methodName, emptyParameter);

    // A method annotation replaces the class annotation entirely; the two are never merged.
    EditionAccess edition = targetMethod.getAnnotation(EditionAccess.class);
    if (edition == null) {
      edition = targetClass.getAnnotation(EditionAccess.class);
    }
    if (edition != null) {
      Edition[] allow = edition.allow();
      Edition[] deny = edition.deny();

      // Exactly one list must be non-empty. This is checked on every request, so a misconfigured
      // annotation fails each call with IllegalArgumentException.
      if (allow.length > 0 && deny.length > 0) {
        throw new IllegalArgumentException("EditionAccess annotation can't have 'allow' and 'deny' parameters");
      } else if (allow.length == 0 && deny.length == 0) {
        throw new IllegalArgumentException("EditionAccess annotation must have 'allow' or 'deny' parameter");
      }
      if (allow.length > 0) {
        for (Edition allowEdition : allow) {
          if (allowEdition == qbpmConfiguration.getEdition()) {
            return invocation.invoke();
          }
        }
        log.info("access denied by allow rule");
        throw new AuthorityViolationException();
      }
      // At this point allow is empty, so deny is non-empty. An edition not listed in deny falls
      // through to invoke the action.
      if (deny.length > 0) {
        for (Edition denyEdition : deny) {
          if (denyEdition == qbpmConfiguration.getEdition()) {
            log.info("access denied by deny rule");
            throw new AuthorityViolationException();
          }
        }
      }
    }

    return invocation.invoke();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.METHOD})
  public @interface EditionAccess {
    Edition[] allow() default {};
    Edition[] deny() default {};
  }
}
