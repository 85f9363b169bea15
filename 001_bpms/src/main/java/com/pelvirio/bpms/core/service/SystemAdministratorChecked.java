package com.pelvirio.bpms.core.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 管理者権限チェックのアノテーション
 *
 * @see com.pelvirio.bpms.core.service.SystemAdministratorCheckAspect
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SystemAdministratorChecked {

}
