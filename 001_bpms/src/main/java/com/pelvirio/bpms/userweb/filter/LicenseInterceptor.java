/*
 * Before each action, fetches the next-expiration message from LicenseService. When that message's
 * creation time differs from the last one seen, it logs the message and publishes it in
 * application scope under LICENSE_MESSAGE_KEY.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.pelvirio.bpms.core.license.LicenseMessage;
import com.pelvirio.bpms.core.service.LicenseService;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseInterceptor extends AbstractInterceptor {

  private static Log log = LogFactory.getLog(LicenseInterceptor.class);

  public static final String LICENSE_MESSAGE_KEY = "LICENSE_MESSAGE_KEY";

  /**
   * Creation time of the last message this instance published, with -1 meaning none yet. The value
   * persists across calls, so an unchanged message is neither logged nor stored again.
   */
  private long messageCreateTime = -1;

  @Resource
  private LicenseService licenseService;

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {

    ActionContext context = invocation.getInvocationContext();

    // 有効ライセンスのうち、最も短い残日数をもつものを算出
    LicenseMessage message = licenseService.getNextExpiration();

    // createTime を比較して異なる場合のみメッセージをロギング、applicationコンテキストに格納
    if (message.getCreateTime() != messageCreateTime) {
      log.info(message);
      messageCreateTime = message.getCreateTime();
      context.getApplication().put(LICENSE_MESSAGE_KEY, message);
    }

    return invocation.invoke();
  }

}
