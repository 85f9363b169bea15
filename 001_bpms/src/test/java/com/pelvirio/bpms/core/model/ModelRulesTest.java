/*
 * Checks the rules of the model's value types one JUnit test each, with no Spring context: the
 * time-limit XML read by two parsers into criteria and actions, decimal EL arithmetic on text,
 * name normalizing, the user adapter's match, profile-selected properties, a file's size before a
 * write, and how unsaved users sit in a set. Each test builds its objects directly and asserts on
 * their getters.
 */
package com.pelvirio.bpms.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.archiver.TimeLimitActionParser;
import com.pelvirio.bpms.archiver.TimeLimitJaxbParser;
import com.pelvirio.bpms.core.el.ELUtils;
import com.pelvirio.bpms.core.model.event.DataParameterConfiguration;
import com.pelvirio.bpms.core.model.timelimit.CreationTime;
import com.pelvirio.bpms.core.model.timelimit.TimeMethodCriteria;
import com.pelvirio.bpms.core.model.timelimit.WorkitemCriteria;
import com.pelvirio.bpms.core.model.timelimit.action.Action;
import com.pelvirio.bpms.core.model.timelimit.action.MailAction;
import com.pelvirio.bpms.dataspider.QuserAdapter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The rules carried by the model's value types and the time-limit XML they are read from.
 */
public class ModelRulesTest {

	@Test
	public void timeLimitXmlGivesTheCriteriaMinutesAndTheBeansThatRunTheActions() throws Exception {
		// A workitem element holding creation-time with minutes 90 should give workitem criteria
		// whose method reports 90 minutes as a long.
		TimeMethodCriteria criteria = (TimeMethodCriteria) new TimeLimitJaxbParser().unmarshal(
				"<time-limit xmlns='time-limit'><workitem><creation-time minutes='90'/></workitem></time-limit>")
				.getCriteria();
		assertTrue(criteria instanceof WorkitemCriteria);
		assertTrue(criteria.getMethod() instanceof CreationTime);
		assertEquals(90L, criteria.getMethod().getMinutes());

		// The actions come back in document order, mail first and fail-workitem second, each
		// naming the service bean that runs it.
		List<Action> actions = new TimeLimitActionParser().unmarshal("<actions xmlns='time-limit-action'>"
				+ "<mail><address group-id='3'/></mail><fail-workitem/></actions>").getActions();
		// The group-id attribute's text is read as a Long.
		assertEquals(Long.valueOf(3), ((MailAction) actions.get(0)).getAddresses().get(0).getGroupId());
		assertEquals("workitemTimeoutMailService", actions.get(0).getServiceComponentName());
		assertEquals("workitemTimeoutFailService", actions.get(1).getServiceComponentName());
	}

	@Test
	public void decimalOperationsTakeRemaindersAndNumericText() {
		ProcessInstanceView view = new ProcessInstanceView();
		// '7.5' % 2 leaves 1.5; the result carries ten decimal places, and BigDecimal equals
		// compares scale too, so the expected value is written with ten.
		assertEquals(new BigDecimal("1.5000000000"), ELUtils.evaluateNumber(view, "'7.5' % 2"));
		// Quoted numeric text alone is also evaluated as a number, again at scale ten.
		assertEquals(new BigDecimal("12.5000000000"), ELUtils.evaluateNumber(view, "'12.5'"));
	}

	@Test
	public void normalizeTrimsTheNamesAndDropsBlankOnes() {
		DataParameterConfiguration config = new DataParameterConfiguration(12L, " data[3] ");
		config.setName1("   ");
		// Trims " data[3] " to "data[3]" and turns the all-blank name1 into null.
		config.normalize();
		assertEquals("data[3]", config.getName());
		assertNull(config.getName1());
	}

	@Test
	public void quserAdapterMatchesOnlyTheUserItWasMadeFrom() {
		Quser quser = new Quser("a@example.com", "A");
		quser.setId(5L);
		QuserAdapter adapter = new QuserAdapter(quser);
		assertTrue(adapter.match(quser));
		// Same id 5 but a different e-mail, so the id alone does not make a match.
		Quser renamed = new Quser("b@example.com", "A");
		renamed.setId(5L);
		assertFalse(adapter.match(renamed));
		assertFalse(adapter.match(null));
	}

	@Test
	public void selectedPropertiesAreTheActiveProfileOrEmpty() {
		PropertiesMap properties = new PropertiesMap();
		properties.setProperties(Collections.singletonMap("test", Collections.singletonMap("url", "http://t")));
		properties.setProfile("test");
		assertEquals("http://t", properties.getSelected().get("url"));
		properties.setProfile("production");
		// A profile with no entry gives an empty map rather than null.
		Map<String, String> none = properties.getSelected();
		assertTrue(none.isEmpty());
	}

	@Test
	public void writingADbFileTakesItsSizeFromTheData() {
		DbFile file = new DbFile();
		file.setData(new byte[3]);
		// Takes the size from the three-byte array and stamps an update time.
		file.beforeWrite();
		assertEquals(Long.valueOf(3), file.getSize());
		assertNotNull(file.getUpdateTime());
	}

	@Test
	public void unsavedUsersAreKeptApartInASet() {
		// Neither user has an id; the set keeps both, so two unsaved users with different e-mails
		// are not equal.
		assertEquals(2, new HashSet<Quser>(Arrays.asList(new Quser("a@example.com", "A"), new Quser("b@example.com", "B"))).size());
	}
}
