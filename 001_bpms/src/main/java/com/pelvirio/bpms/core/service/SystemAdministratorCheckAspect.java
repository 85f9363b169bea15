/*
 * Wraps every method annotated with SystemAdministratorChecked: the target method runs first
 * through proceed, then QuserService.checkSystemAdministrator is called, and the method's result
 * is returned only if that call completes normally.
 */
package com.pelvirio.bpms.core.service;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.transaction.annotation.Transactional;

/**
 * 管理者権限チェックのアスペクト。
 *
 */
@Aspect
public class SystemAdministratorCheckAspect {

    /** ロガー */
    private static final Log log = LogFactory.getLog(SystemAdministratorCheckAspect.class);

    @Resource
    private QuserService quserService;

    @Transactional
    @Around("@annotation(com.pelvirio.bpms.core.service.SystemAdministratorChecked)")
    public Object checkProcessAuthority(ProceedingJoinPoint pjp) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("before invocation: " + pjp.toLongString());
        }
        Object returnObj = pjp.proceed();
        // Runs after the target method, so an exception from the check reaches the caller in place
        // of the return value.
        quserService.checkSystemAdministrator();

        if (log.isDebugEnabled()) {
            log.debug("after invocation: " + pjp.toLongString());
        }
        return returnObj;
    }

}
