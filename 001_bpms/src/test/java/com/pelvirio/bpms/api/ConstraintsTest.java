/*
 * Runs EntryValidator directly on entries and list actions and checks the ErrorCode of the one
 * violation it reports. The cases show where each range starts, which pairs of fields must come
 * together, and which code a failed number parse gives.
 */
package com.pelvirio.bpms.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvirio.bpms.api.user.GenericIdEntry;
import com.pelvirio.bpms.api.user.MembershipEntry;
import com.pelvirio.bpms.api.user.QuserDeleteEntry;
import com.pelvirio.bpms.userweb.api.user.QuserListAction;
import com.pelvirio.bpms.userweb.or.action.WorkitemListAction;

import org.junit.Test;

/**
 * The entries' constraints, run as the API runs them: EntryValidator, whose ValidationException
 * carries the ErrorCode each violated message names.
 */
public class ConstraintsTest {

	private final EntryValidator validator = new EntryValidator();

	@Test
	public void idsMustBeWholeNumbersFromZero() throws Exception {
		validator.validate(new GenericIdEntry("0"));
		// The largest long is accepted; one more, a sign, a decimal, a leading space, empty and
		// null all give 10001.
		validator.validate(new GenericIdEntry("9223372036854775807"));
		for (String id : new String[] { "-1", "1.5", "", " 1", "9223372036854775808", null }) {
			assertEquals(id, "10001", error(new GenericIdEntry(id)).getErrorCode());
		}
	}

	@Test
	public void aDelegateUserNeedsItsGroupAndTheOtherWayRound() throws Exception {
		QuserDeleteEntry entry = new QuserDeleteEntry();
		entry.setId("5");
		// Neither delegate set passes; only one of the pair fails, naming the missing field, and
		// both together pass.
		validator.validate(entry);
		entry.setDelegateQuserId("7");
		ErrorEntry error = error(entry);
		assertEquals("10008", error.getErrorCode());
		assertEquals("delegateQgroupId", error.getParam());
		entry.setDelegateQuserId(null);
		entry.setDelegateQgroupId("3");
		assertEquals("delegateQuserId", error(entry).getParam());
		entry.setDelegateQuserId("7");
		validator.validate(entry);
	}

	@Test
	public void rolesAndListBoundsRefuseWhatTheirNamesExclude() throws Exception {
		validator.validate(new MembershipEntry("1", "2", "_leader"));
		validator.validate(new MembershipEntry("1", "2", null));
		// A role of null or "_leader" passes, "leader" gives 10010.
		assertEquals("10010", error(new MembershipEntry("1", "2", "leader")).getErrorCode());

		// A start row may be 0; a page size may not.
		WorkitemListAction list = new WorkitemListAction();
		list.setStart("0");
		list.setLimit("1");
		validator.validate(list);
		list.setLimit("0");
		assertEquals("10013", error(list).getErrorCode());
		list.setLimit("20");
		list.setStart("-1");
		assertEquals("10012", error(list).getErrorCode());

		QuserListAction users = new QuserListAction();
		users.setStart("0");
		users.setLimit("x");
		// A limit that is no number gives 10000 rather than the range code.
		assertEquals("10000", error(users).getErrorCode());
	}

	/**
	 * The single error that validating the target reports.
	 */
	private ErrorEntry error(Object target) {
		try {
			validator.validate(target);
		} catch (ValidationException e) {
			// Exactly one violation is expected; no exception fails the test.
			assertEquals(1, e.getErrors().size());
			return e.getErrors().get(0);
		}
		fail("no violation");
		return null;
	}
}
