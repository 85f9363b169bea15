/*
 * Redirect strategy used after OAuth user authorization. Absolute URIs are sent unchanged with
 * response.sendRedirect and logged, while relative or unparsable URLs go through
 * DefaultRedirectStrategy. As a BeanPostProcessor it installs itself into every
 * UserAuthorizationSuccessfulAuthenticationHandler bean once that bean is initialized, so
 * declaring it as a bean is enough to wire it in.
 */
package com.pelvirio.bpms.userweb.oauth;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.oauth.provider.filter.UserAuthorizationSuccessfulAuthenticationHandler;
import org.springframework.security.web.DefaultRedirectStrategy;

/**
 * OAuth認証後のリダイレクト処理のクラス. 絶対URIの場合はそのままリダイレクトし、それ以外は通常のリダイレクト処理を行う.
 */
public class OAuthRedirectStrategy extends DefaultRedirectStrategy implements BeanPostProcessor {
	private static final Logger log = LoggerFactory.getLogger(OAuthRedirectStrategy.class);

	@Override
	public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
		URI uri;
		try {
			uri = new URI(url);
			// A URI with a scheme counts as absolute and skips the parent's context-path handling;
			// a path such as "/home" does not.
			if (uri.isAbsolute()) {
				response.sendRedirect(url);
				if (log.isInfoEnabled()) {
					log.info(url);
				}
				return;
			}
		} catch (URISyntaxException e) {
			if (log.isWarnEnabled()) {
				log.warn(new StringBuilder("syntax error ").append(url).toString(), e);
			}
		}
		super.sendRedirect(request, response, url);
	}

	/**
	 * Beans pass through unchanged before initialization; the handler swap happens only after
	 * initialization.
	 */
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (bean instanceof UserAuthorizationSuccessfulAuthenticationHandler) {
			UserAuthorizationSuccessfulAuthenticationHandler handler = (UserAuthorizationSuccessfulAuthenticationHandler) bean;
			handler.setRedirectStrategy(this);
		}
		return bean;
	}

}
