package com.pelvirio.bpms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvirio.bpms.archiver.file.HexFilterInputStream;
import com.pelvirio.bpms.core.model.event.DataParameterConfiguration;
import com.pelvirio.bpms.core.service.DataInitializer;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The rules of the util classes that jobs rest on: resource lookup, cache expiry, placeholders and hex streams.
 */
public class UtilRulesTest {

	@Test
	public void sqlFilesAreFoundForTheLocaleThenItsLanguageThenRoot() throws Exception {
		DataInitializer initializer = new DataInitializer();
		initializer.setDatabaseType("h2");
		// sql/ja_JP/lookup_test.sql beats sql/ja/h2_lookup_test.sql: the locale comes first.
		assertEquals("ja_JP", read(initializer.loadFile("lookup_test.sql", Locale.JAPAN)));
		// Within one directory the database-type file comes first.
		assertEquals("ja h2", read(initializer.loadFile("lookup_test.sql", Locale.JAPANESE)));
		assertEquals("root", read(initializer.loadFile("lookup_test.sql", Locale.FRENCH)));
		try {
			initializer.loadFile("missing.sql", Locale.JAPAN);
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("missing.sql", e.getMessage());
		}
		assertTrue(ResourceUtils.getInstance().readFile("sql/root/lookup_test.sql").isFile());
		// A set-up list that cannot be read stops the start instead of leaving the data half made.
		try {
			initializer.init("sql/_missing_order", "select * from missing");
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(e.getMessage().contains("_missing_order"));
		}
	}

	private static String read(InputStream input) throws Exception {
		try {
			return IOUtils.toString(input, "UTF-8").trim();
		} finally {
			input.close();
		}
	}

	@Test
	public void cacheReloadsWhenInvalidatedOrExpired() {
		final int[] updates = { 0 };
		final long[] lifetime = { 60000 };
		SimpleCache<Integer> cache = new SimpleCache<Integer>() {
			@Override
			public void update() {
				data = ++updates[0];
				setExpirationDate(System.currentTimeMillis() + lifetime[0]);
			}
		};
		assertEquals(Integer.valueOf(1), cache.get());
		assertEquals(Integer.valueOf(1), cache.get());
		cache.invalidate();
		assertEquals(Integer.valueOf(2), cache.get());

		// A value whose expiration date has come is reloaded on every get.
		lifetime[0] = 0;
		cache.invalidate();
		assertEquals(Integer.valueOf(3), cache.get());
		assertEquals(Integer.valueOf(4), cache.get());
	}

	@Test
	public void placeholdersTakeTheProfileValuesAndLeaveOtherTemplatesAlone() {
		Map<String, String> properties = Collections.singletonMap("host", "crm.example.com");
		assertEquals("http://crm.example.com/in To: ${data['3']!} ${unknown}",
				BeanPlaceholderUtils.replace("http://${host}/in To: ${data['3']!} ${unknown}", properties));
		assertNull(BeanPlaceholderUtils.replace(null, properties));

		DataParameterConfiguration config = new DataParameterConfiguration("${host}_name");
		config.setName1("id");
		DataParameterConfiguration copy = (DataParameterConfiguration) BeanPlaceholderUtils.cloneAndApply(config,
				properties);
		assertEquals("crm.example.com_name", copy.getName());
		assertEquals("id", copy.getName1());
		// The original keeps its placeholder, and a null id is copied as null.
		assertEquals("${host}_name", config.getName());
		assertNull(copy.getDefinitionId());
	}

	@Test
	public void hexStreamsEncodeAndDecodeThroughTheArrayRead() throws Exception {
		assertEquals("3a41", IOUtils.toString(new HexFilterInputStream(new ByteArrayInputStream(":A".getBytes("UTF-8"))), "UTF-8"));
		assertEquals(":A", IOUtils.toString(new HexFilterInputStream(new ByteArrayInputStream("3a41".getBytes("UTF-8")),
				HexFilterInputStream.Mode.DECODE), "UTF-8"));
	}
}
