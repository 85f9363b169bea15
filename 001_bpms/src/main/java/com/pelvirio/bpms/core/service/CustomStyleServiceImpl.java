/*
 * Keeps a custom logo image as a database file under the fixed name custom_style_logo.png. It
 * mirrors the logo's presence in the servlet context attribute customStyleLogo, which holds that
 * name while a logo is stored and null otherwise. The attribute is brought in line at bean
 * start-up and after each setLogo or deleteLogo call.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.dao.DbFileDao;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

/**
 * カスタムスタイルサービス
 */
@Component("customStyleService")
public class CustomStyleServiceImpl implements CustomStyleService, InitializingBean {

	@Autowired
	private DbFileService dbFileService;

	@Autowired
	private DbFileDao dbFileDao;

	@Autowired
	private ApplicationContext applicationContext;

	private ServletContext servletContext;

	@Override
	@Transactional(readOnly=true)
	public void updateLogo() {
		if (logoExists()) {
			setAttribute();
		} else {
			removeAttribute();
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Only a web application context provides a ServletContext; elsewhere servletContext stays
		// null and the attribute helpers do nothing.
		if (applicationContext instanceof WebApplicationContext) {
			this.servletContext =
					((WebApplicationContext) applicationContext).getServletContext();
			updateLogo();
		}
	}

	@Override
	public void deleteLogo() {
		dbFileService.delete("custom_style_logo.png");
		removeAttribute();
	}

	@Override
	public void setLogo(File file, String contentType) throws IOException {
		// The content type is stored as given; the name stays custom_style_logo.png whatever the
		// image format.
		dbFileService.put(file, "custom_style_logo.png", contentType);
		setAttribute();
	}

	@Override
	public boolean logoExists() {
		if (dbFileDao.queryCountByName("custom_style_logo.png") > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * コンテキストパラメータを設定します。
	 */
	private void setAttribute() {
		if (servletContext != null) {
			servletContext.setAttribute("customStyleLogo", "custom_style_logo.png");
		}
	}

	/**
	 * コンテキストパラメータを削除します。
	 */
	private void removeAttribute() {
		if (servletContext != null) {
			// Under the Servlet API, setting an attribute to null has the same effect as removing
			// it.
			servletContext.setAttribute("customStyleLogo", null);
		}
	}
}
