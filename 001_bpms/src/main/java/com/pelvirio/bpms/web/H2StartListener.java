/*
 * Servlet context listener that starts an H2 database TCP server when the web application starts
 * and stops it on shutdown.
 */
package com.pelvirio.bpms.web;

import java.sql.SQLException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.h2.tools.Server;

public class H2StartListener implements ServletContextListener {
	private static final Log log = LogFactory.getLog(H2StartListener.class);

	Server server = null;

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		if (server != null) {
			server.stop();
			log.info("H2Database を停止しました");
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			server = Server.createTcpServer(new String[] { "-tcp" }).start();
			log.info("H2Database を起動しました");
		} catch (SQLException e) {
			log.error("H2Database の起動に失敗しました。" + e.getMessage());
		}
	}
}
