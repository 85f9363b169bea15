/*
 * Builds HttpClient instances with 10-second timeouts for getting a pooled connection, connecting
 * and reading. It also shuts their connection managers down when the Spring context closes:
 * getInstance records each client it creates in clients, and destroy walks that list.
 */
package com.pelvirio.bpms.core.service;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * タイムアウト設定済みの HttpClient を提供する。
 */
@Component
@Scope("singleton")
public class HttpClientFactoryBean implements DisposableBean {
	/**
	 * A copy-on-write list lets getInstance add entries while destroy iterates, without a
	 * ConcurrentModificationException.
	 */
	private final List<DefaultHttpClient> clients = new CopyOnWriteArrayList<DefaultHttpClient>();

	public static class Utf8ResponseHandler implements ResponseHandler<String> {

		@Override
		public String handleResponse(HttpResponse res) throws ClientProtocolException, IOException {

			StatusLine statusLine = res.getStatusLine();
			// Any status of 300 or above throws, redirects included, so only responses below 300
			// reach the body.
			if (statusLine.getStatusCode() >= 300) {
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}

			HttpEntity entity = res.getEntity();
			// UTF-8 is only the fallback charset, used when the response declares none; a response
			// with no entity yields null.
			return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		}
	}

	@Bean
	public HttpClient getInstance() {
		// Each call builds a new client, so callers do not share one, and each new client is kept
		// for shutdown.
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpParams params = httpClient.getParams();
		ConnManagerParams.setTimeout(params, 10000L); // タイムアウト時間(ms)
		HttpConnectionParams.setConnectionTimeout(params, 10000); // 接続タイムアウト時間(ms)
		HttpConnectionParams.setSoTimeout(params, 10000); // 読み込みタイムアウト時間(ms)
		httpClient.setParams(params);

		clients.add(httpClient);
		return httpClient;
	}

	/**
	 * Shuts down every client made so far, then empties the list so that a second call does
	 * nothing.
	 */
	public void destroy() throws Exception {
		for (DefaultHttpClient client : clients) {
			client.getConnectionManager().shutdown();
		}
		clients.clear();
	}
}
