/*
 * Brings stored data up to the newest version by applying numbered update steps in sequence,
 * starting after the data_version stored in system metadata. Each step runs an SQL file found
 * through DataInitializer.loadFile for the current locale, then an optional Converter bean for the
 * same number, and then saves the new version. Because each version is saved as it is reached, a
 * later run resumes after the last saved step.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.versionup.Converter;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * バージョンの更新があった場合、データを更新するためのサービスです。
 * 
 */
@Component
@Scope("singleton")
public class ApplicationDataUpdater {

	private static final Logger log = LoggerFactory.getLogger(ApplicationDataUpdater.class);

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private DataInitializer dataInitializer;

	@Autowired
	private LocaleInitializingService localeInitializingService;

	@Autowired
	private MetadataService metadataService;

	private static final String UPDATE_SQL_FORMAT = "update_db_%d.sql";

	private static final String CONVERTER_BEAN_FORMAT = "converterTo%d";

	/**
	 * データを更新します。
	 */
	@Transactional
	public void update() {

		// With no data_version stored, the start is 0 and the first step looked for is
		// update_db_1.sql.
		int currentVersion = 0;
		Integer version = metadataService.getSystemMetadataInteger("data_version");
		if (version != null) {
			currentVersion = version;
		}

		log.info("current data version: " + currentVersion);

		try {

			// Example: data_version 2 tries update_db_3.sql. If it is found, the loop runs it,
			// runs converterTo3 if defined, saves 3, and tries update_db_4.sql. The first missing
			// file ends the loop, and a converter is only looked up for a version whose SQL file
			// exists.
			while (true) {
				/*
				 * 更新用ファイルが存在しなければ終了
				 */
				String sqlFile = String.format(UPDATE_SQL_FORMAT, currentVersion + 1);
				InputStream in;
				try {
					in = dataInitializer.loadFile(sqlFile, localeInitializingService.getLocale());
				} catch (FileNotFoundException e) {
					/*
					 * ファイルなければ処理を終了
					 */
					break;
				}

				/*
				 * SQLを実行
				 */
				dataInitializer.executeSql(in);

				/*
				 * JavaコードによるConverterを実行
				 */
				Converter converter = findConverter(currentVersion + 1);
				if (converter != null) {
					log.info("converter executing: " + (currentVersion + 1));
					converter.execute();
				}

				/*
				 * データバージョン更新
				 */
				currentVersion++;
				log.info("update data version: " + currentVersion);
				metadataService.setSystemMetadata("data_version", Integer.toString(currentVersion));
			}
		} catch (Exception e) {
			// Any other failure, including one from the SQL or a converter, is logged and stops
			// the loop without being rethrown, so update never throws.
			log.error("failed updating data.", e);
		}
	}

	/**
	 * データ更新用コードを探します。
	 * @param version バージョン
	 * @return データ更新用コードが見つかった場合はそのオブジェクトを返却します
	 */
	public Converter findConverter(int version) {
		String beanName = String.format(CONVERTER_BEAN_FORMAT, version);
		try {
			return applicationContext.getBean(beanName, Converter.class);
		} catch (NoSuchBeanDefinitionException e) {
			if (log.isInfoEnabled()) {
				log.info(e.getMessage());
			}
		}
		return null;
	}

}
