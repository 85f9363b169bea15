package com.pelvirio.bpms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.SystemMetadataDao;
import com.pelvirio.bpms.core.file.FileCounter;
import com.pelvirio.bpms.core.file.FileRepositoryManager;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.service.DataInitializer;
import com.pelvirio.bpms.core.service.feed.FeedFileService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The real Spring context starts on a fresh H2 database with its initial data, and starts again on
 * the same database without adding to it.
 */
public class ApplicationStartTest {

	@Test
	public void startsOnFreshDatabaseAndAgainWithoutAddingData() throws Exception {
		File home = new File("target/start-test-home-" + System.nanoTime());
		System.setProperty("qbpms.home", home.getAbsolutePath());

		ClassPathXmlApplicationContext context = start();
		QuserDao quserDao = context.getBean(QuserDao.class);
		Quser admin = quserDao.queryByEmail("admin@example.com");
		assertNotNull(admin);
		assertNotNull(quserDao.queryHasSystemAuthority(admin, SystemAuthority.Type.SYSTEM_ADMINISTRATOR));
		assertEquals("52", context.getBean(SystemMetadataDao.class).queryByKey("data_version").getValue());
		Long users = quserDao.queryCountAll();
		context.close();

		context = start();
		assertEquals(users, context.getBean(QuserDao.class).queryCountAll());
		assertEquals("52", context.getBean(SystemMetadataDao.class).queryByKey("data_version").getValue());
		context.close();
	}

	/** The file repository's usage, which the admin screen and the licence's size limit read, counts the files on record after a restart. */
	@Test
	public void fileRepositoryUsageCountsTheFilesOnRecordAfterARestart() throws Exception {
		File home = new File("target/start-test-home-" + System.nanoTime());
		System.setProperty("qbpms.home", home.getAbsolutePath());
		File upload = new File(home, "upload.txt");
		FileUtils.writeStringToFile(upload, "seven b");

		ClassPathXmlApplicationContext context = start();
		context.getBean(FeedFileService.class).putTemporaryFile(upload, "upload.txt", "text/plain");
		context.close();

		context = start();
		FileCounter counter = context.getBean(FileRepositoryManager.class).getFileCounter();
		assertEquals(1, counter.getCount());
		assertEquals(7, counter.getSize());
		context.close();
	}

	/** Each start is a new JVM's: DataInitializer remembers in a static set what it ran in this JVM. */
	private ClassPathXmlApplicationContext start() throws Exception {
		Field initialized = DataInitializer.class.getDeclaredField("initializedSet");
		initialized.setAccessible(true);
		((Set<?>) initialized.get(null)).clear();
		return new ClassPathXmlApplicationContext("applicationContext.xml", "applicationContext-security.xml");
	}
}
