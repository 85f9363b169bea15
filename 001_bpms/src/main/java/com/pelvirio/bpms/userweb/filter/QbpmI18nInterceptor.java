/*
 * Extends the Struts2 locale interceptor so that a newly chosen locale is also stored on the
 * logged-in user held in the session, and saved through the DAO inside a Spring transaction.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.I18nInterceptor;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;

import java.util.Locale;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Component("qbpmI18nInterceptor")
@Scope("singleton")
public class QbpmI18nInterceptor extends I18nInterceptor {

	@Autowired
	QuserDao quserDao;
	@Autowired
	private PlatformTransactionManager transactionManager;

	@Override
	protected void saveLocale(final ActionInvocation invocation, final Locale locale) {
		super.saveLocale(invocation, locale);
		final Quser quser = (Quser) invocation.getInvocationContext().getSession().get("session_key_login_user");
		// ObjectUtils.equals accepts nulls on either side; the write is skipped when no user is
		// logged in or the locale is unchanged.
		if (quser != null && !ObjectUtils.equals(quser.getLocale(), locale)) {
			// The session's user object is updated before the merge, so it keeps the new locale
			// even if the merge fails.
			quser.setLocale(locale);
			// The template commits when the callback returns and rolls back if it throws a runtime
			// exception.
			new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					quserDao.merge(quser);
				}
			});
		}
	}
}
