/*
 * Spring aspect that receives the Spring application context through the ApplicationContextAware
 * callback and keeps it in a field; it declares no advice of its own.
 */
package com.pelvirio.bpms.core.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@Aspect
public class ApplicationLoggingAspect implements ApplicationContextAware {

    private static final Log log = LogFactory.getLog(ApplicationLoggingAspect.class);

    private ApplicationContext applicationContext;

    /**
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
