/*
 * Runs once after dependency injection: it first creates or checks the initial data, then applies
 * pending version updates. The updater reads the data_version metadata, so the initial scripts
 * must have run before it.
 */
package com.pelvirio.bpms.core.service;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * アプリケーション初期化サービス
 */
public class ApplicationInitializer {

	private static final Logger log = LoggerFactory.getLogger(
			ApplicationInitializer.class);

	@Autowired
	private ApplicationDataInitializer applicationDataInitializer;

	@Autowired
	private ApplicationDataUpdater applicationDataUpdater;

	/**
	 * 初期化を実行します。
	 * @throws Exception 例外が発生した場合
	 */
	@PostConstruct
	public void init() throws Exception {
		applicationDataInitializer.init();
		applicationDataUpdater.update();
	}

}
