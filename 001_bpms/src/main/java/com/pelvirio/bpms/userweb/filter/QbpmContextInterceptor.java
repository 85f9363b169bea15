/*
 * Binds the logged-in user to the QbpmContext bean for each action. The Quser stored in the
 * session is reloaded with its primary Qgroup and given process and system authorities. It is then
 * set on the context and passed to QbpmContextAware actions, and its locale goes to the action
 * context. Without a session user the context gets null and the action still runs.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.Interceptor;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.userweb.QbpmContextAware;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * SpringのApplicationContextからqbpmContextを取得し、Actionに渡す。<br>
 * また、ログインしているユーザのIDを、loggerのMDCにセットする。
 *
 */
public class QbpmContextInterceptor implements Interceptor, ApplicationContextAware {

	@Autowired
	private QuserDao quserDao;

	private static final Log log = LogFactory.getLog(QbpmContextInterceptor.class);

	public void destroy() {
		// unused, so do nothing
	}

	public void init() {
		// unused, so do nothing
	}

	public String intercept(ActionInvocation invocation) throws Exception {
		// The context is looked up by name on every call, which relies on setApplicationContext
		// having run first.
		QbpmContext qbpmContext = (QbpmContext) applicationContext.getBean("qbpmContext");

		Map<String, Object> session = invocation.getInvocationContext().getSession();
		Quser quser = (Quser) session.get("session_key_login_user");

		if (quser != null) {
			QuserService quserService = qbpmContext.getApplicationContext().getBean(QuserService.class);
			// Only the id of the session copy is used; the reload supplies current data. A user
			// that no longer loads sends the request to "global-login" without running the action.
			quser = quserService.findWithPrimaryQgroup(quser.getId());
			if (quser == null) {
				return "global-login";
			}
		}

		qbpmContext.setQuser(quser);
		if (log.isDebugEnabled()) {
			String username = "null";
			if (quser != null) {
				username = quser.getName();
			}
			log.debug("login user: " + username);
		}

		if (quser != null) {
			// Authorities are filled in before the action receives the context, so the action sees
			// them from its first call.
			setProcessAuthorities(qbpmContext, quser);
		}

		Object action = invocation.getAction();

		if (action instanceof QbpmContextAware) {
			((QbpmContextAware) action).setQbpmContext(qbpmContext);
		}

		if (quser != null) {
			// loggerのMDCにquser.idを設定
			MDC.put("QUSER", quser.getId());

			// ログインユーザが指定しているロケールをActionContextに設定
			Locale locale = quser.getLocale();
			invocation.getInvocationContext().setLocale(locale);
			log.debug("set locale: " + locale);
		}

		try {
			return invocation.invoke();
		} finally {
			// log4jのMDCをクリア。Tomcatのスレッドプールの影響を受けないようにクリアする。
			MDC.remove("QUSER");
		}
	}

	/** processAuthorityを設定 */
	private void setProcessAuthorities(QbpmContext qbpmContext, Quser quser) {
		QuserService quserService = qbpmContext.getApplicationContext().getBean(QuserService.class);
		quserService.findAndSetProcessAuthority(quser);
		// システムパーミッションなどの取得
		quserService.findAndSetSystemAuthority(quser);
	}

	/**
	 * Spring sets this through ApplicationContextAware, and intercept reads it.
	 */
	private ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext cxt) {
		this.applicationContext = cxt;
	}

}
