package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.identity.service.PrincipalMapper;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class LoginInterceptor extends AbstractInterceptor {

  @Resource
  private QuserDao quserDao;

  @Autowired
  private PrincipalMapper principalMapper;

  private static Log log = LogFactory.getLog(LoginInterceptor.class);

  // Set where a caller without a user goes on anonymously (the XML form API, which takes a workitem's key then).
  private boolean allowAnonymous;

  public LoginInterceptor() {
    super();
  }

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {

    ActionContext context = invocation.getInvocationContext();
    Map<String, Object> sessionMap = context.getSession();

    SecurityContext securityContext = SecurityContextHolder.getContext();

    // security context から principal を取得
    Authentication authentication = securityContext.getAuthentication();
    // Requires an Authentication in the security context, so this interceptor must run after
    // authentication.
    Object principal = authentication.getPrincipal();

    // 認証サービス毎の credential メールアドレスを取得
    String email = principalMapper.getEmail(principal);

    // セッションにすでにquserがあるか
    Quser quser = null;
    // A cached user is reused only while its email equals the current principal's email. On a
    // mismatch it is dropped and reloaded.
    if (sessionMap.containsKey("session_key_login_user")) {
      quser = (Quser) sessionMap.get("session_key_login_user");
      // セッションの中のQuserのメールアドレスと、認証のメールアドレスが等しいか
      // 他のユーザーの認証でログインされた場合は等しくない
      if (!quser.getEmail().equals(email)) {
        sessionMap.remove("session_key_login_user");
        quser = null;
      }
    }

    if (quser == null) {
      // ユーザー情報を取得する
      quser = principalMapper.getQuser(principal);
      // When the principal maps to no Quser, nothing is stored in the session and the
      // "global-login" result is returned, unless anonymous callers are allowed.
      if (quser == null) {
        return allowAnonymous ? invocation.invoke() : "global-login";
      }
      // セッションに保存
      sessionMap.put("session_key_login_user", quser);
    }

    return invocation.invoke();
  }

  public void setAllowAnonymous(boolean allowAnonymous) {
    this.allowAnonymous = allowAnonymous;
  }
}
