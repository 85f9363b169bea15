/*
 * Logs at info level how long each method annotated with @Timer takes, in wall-clock milliseconds.
 */
package com.pelvirio.bpms.spring;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class TimerAspect {

	private static final Logger log = LoggerFactory.getLogger(TimerAspect.class);

	/**
	 * @Timer が付与されたメソッドを対象とし、実行時間をログに出力する
	 */
	@Around("@annotation(timer)")
	public Object profile(ProceedingJoinPoint pjp, Timer timer) throws Throwable {
		long start = System.currentTimeMillis();
		// If the method throws, the exception passes straight up and no time is logged.
		Object ret = pjp.proceed();
		long elapsed = System.currentTimeMillis() - start;
		// The check skips building the message string when info logging is off.
		if (log.isInfoEnabled()) {
			log.info(pjp.toShortString() + " took " + elapsed + " ms.");
		}
		return ret;
	}

}
