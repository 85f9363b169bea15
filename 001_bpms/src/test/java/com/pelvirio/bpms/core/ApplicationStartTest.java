package com.pelvirio.bpms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.SystemMetadataDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;

import java.io.File;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The real Spring context starts on a fresh H2 database with its initial data, and starts again on
 * the same database without adding to it.
 */
public class ApplicationStartTest {

	@Test
	public void startsOnFreshDatabaseAndAgainWithoutAddingData() {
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

	private ClassPathXmlApplicationContext start() {
		return new ClassPathXmlApplicationContext("applicationContext.xml", "applicationContext-security.xml");
	}
}
