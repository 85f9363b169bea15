/*
 * Bootstraps and upgrades application data: it assigns a random system ID once, loads the seed SQL
 * and process model archive for the configured edition, then applies numbered update scripts in
 * order. Rows keyed "system_id" and "data_version" in system metadata keep that progress between
 * runs, so setSystemId and update skip work already recorded. findConverter, and so update, needs
 * the application context from setApplicationContext to have been set first.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.SystemMetadataDao;
import com.pelvirio.bpms.core.model.SystemMetadata;
import com.pelvirio.bpms.core.versionup.Converter;

import java.io.FileNotFoundException;
import java.io.IOError;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.annotation.Resource;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

public class ApplicationDataInitializeSupporter {

	private static final Logger log = LoggerFactory
			.getLogger(ApplicationDataInitializeSupporter.class);

	private ApplicationContext applicationContext;

	@Resource
	private ProcessModelInitializer processModelInitializer;

	@Resource
	private QbpmConfiguration qbpmConfiguration;

	@Resource
	private DataInitializer dataInitializer;

	@Resource
	private LocaleInitializingService localeInitializingService;

	@Resource
	private SystemMetadataDao systemMetadataDao;

	/**
	 * The %d takes the target version, so version 4 loads update_db_4.sql and looks up the bean
	 * converterTo4.
	 */
	private static final String UPDATE_SQL_FORMAT = "update_db_%d.sql";
	private static final String CONVERTER_BEAN_FORMAT = "converterTo%d";

	@Transactional
	public void setSystemId() {
		SystemMetadata result = systemMetadataDao.queryByKey("system_id");

		if (result == null) {
			try {
				SecureRandom seed = SecureRandom.getInstance("SHA1PRNG");
				seed.setSeed(System.currentTimeMillis());

				// Sixteen random bytes hex-encode to a 32-character lowercase ID.
				byte[] random = new byte[16];
				seed.nextBytes(random);

				SystemMetadata metadata = new SystemMetadata();
				metadata.setKey("system_id");

				String systemId = new String(Hex.encodeHex(random));
				metadata.setValue(systemId);

				systemMetadataDao.persist(metadata);
				log.info("initializing system ID: " + systemId);
			} catch (NoSuchAlgorithmException e) {
				log.error(e.getMessage(), e);
				// The checked exception is wrapped in an Error, so the caller cannot ignore it and
				// no ID is stored.
				throw new IOError(e);
			}
		}
	}

	public void setup() throws Exception {

		// An edition other than these three gets no initial data.
		if (qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.Download) {

			dataInitializer.init("sql/_download_order", "select * from qgroup");

			// 読み込み済みの場合ここは処理しない
			if (!dataInitializer.checkInit("select * from process_model_info")) {

				processModelInitializer.setup("archive/_download_config");
			}

		} else if (qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.SaaS) {

			dataInitializer.init("sql/_saas_order", "select * from feed");

		} else if (qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.Customized) {

			dataInitializer.init("sql/_customized_order", "select * from feed");

			// 読み込み済みの場合ここは処理しない
			if (!dataInitializer.checkInit("select * from process_model_info")) {

				processModelInitializer.setup("archive/_customized_config");
			}

		}

	}// setup()

	@Transactional
	public void update() {
		SystemMetadata metadata = systemMetadataDao.queryByKey("data_version");

		// もし無ければ 0 とする
		int currentVersion = 0;
		if (metadata != null) {
			currentVersion = metadata.getIntValue();
		}

		log.info("current data version: " + currentVersion);

		// データ修正の実行
		try {
			// With stored version 3 this runs update_db_4.sql, then the optional converterTo4,
			// records 4, and moves on to update_db_5.sql, stopping at the first script that cannot
			// be found.
			for (;;) {
				String pathToSql = String.format(UPDATE_SQL_FORMAT, currentVersion + 1);

				InputStream input;
				try {
					// The script is resolved for the current locale.
					input = dataInitializer.loadFile(pathToSql, localeInitializingService
							.getLocale());
				} catch (FileNotFoundException e) {
					break;
				}

				dataInitializer.executeSql(input);

				// コンバータの呼び出し
				final Converter converter = findConverter(+currentVersion + 1);

				if (converter != null) {
					log.info("converter executing: " + (currentVersion + 1));
					converter.execute();
				}

				// The version advances only after both the script and its converter have finished.
				currentVersion++;
				log.info("update data version: " + currentVersion);

				// On the first pass with no stored row, a new one is persisted; later passes merge
				// that same object.
				if (metadata == null) {
					metadata = new SystemMetadata();
					metadata.setKey("data_version");
					metadata.setIntValue(currentVersion);
					systemMetadataDao.persist(metadata);
				} else {
					metadata.setIntValue(currentVersion);
					systemMetadataDao.merge(metadata);
				}
			}

		} catch (Exception e) {
			// 更新に失敗してもロールバックしないで通す
			log.error("failed updating data.", e);
		}
	}

	public Converter findConverter(final int version) {
		String beanName = String.format(CONVERTER_BEAN_FORMAT, version);

		try {
			// A missing bean yields null so update just skips conversion, but a bean of the wrong
			// type throws and ends the update loop.
			return applicationContext.getBean(beanName, Converter.class);
		} catch (NoSuchBeanDefinitionException e) {
			if (log.isInfoEnabled()) {
				log.info(e.getMessage());
			}
			return null;
		}
	}

	/**
	 * This must be set before update or findConverter runs, as the field has no other source.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

}
