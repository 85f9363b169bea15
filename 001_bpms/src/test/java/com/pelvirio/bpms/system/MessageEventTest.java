/*
 * Tests the endpoints through which another program, without any login, starts a process by
 * message or hands a message to a waiting instance. Each call carries the key from ApiKeyService,
 * the target model or instance, a node number, and values as data[i].input. The tests fix the
 * order of checks: key first, then values, then the licence. events() loads the model as the
 * administrator, and amountOf reads the stored value back inside its own transaction to confirm
 * what a message wrote.
 */
package com.pelvirio.bpms.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.pelvirio.bpms.api.ApiKeyService;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.web.ProcessSeed;
import com.pelvirio.bpms.web.WebAppTestSupport;

/**
 * Messages of other programs to the test model system/events.qar ("Message start" with a required
 * "Subject" and a decimal "Amount", then the "Receive" event that writes "Amount", then "Task 1"):
 * no user, the API key and the target as parameters, an error as HTTP 500 with the error as XML.
 */
public class MessageEventTest extends WebAppTestSupport {

	/**
	 * The administrator is logged in before the model is seeded from events.qar.
	 */
	private static ProcessSeed events() {
		ProcessSeed.login(spring(), ADMIN);
		return ProcessSeed.model(spring(), "Message events", "/system/events.qar");
	}

	private static String key() {
		return spring().getBean(ApiKeyService.class).getKey();
	}

	private static String amountOf(final long processInstanceId) {
		// Finds the instance and its form data inside one transaction, turns the value to a String
		// before it ends, and returns null when no field is named Amount.
		return new TransactionTemplate(spring().getBean(PlatformTransactionManager.class)).execute(new TransactionCallback<String>() {
			public String doInTransaction(TransactionStatus status) {
				ProcessInstance pi = spring().getBean(ProcessInstanceDao.class).findOrException(processInstanceId);
				for (FormData data : spring().getBean(ProcessDataService.class).prepareForProcessInstanceForm(pi)) {
					if (data.getName().equals("Amount")) {
						return data.getValue().toString();
					}
				}
				return null;
			}
		});
	}

	@Test
	public void messageStartIsRefusedByTheLicenceAfterTheKeyAndTheValues() throws Exception {
		Node start = events().node("Message start");
		String model = start.getProcessModel().getProcessModelInfo().getId().toString();
		String number = start.getNodeNumber().toString();
		Browser program = new Browser();

		// data[0] is Subject and data[1] is Amount. With a valid key and valid values the call
		// gets as far as the licence, which allows zero instances.
		program.post("/System/MessageStartEvent/start", "key", key(), "processModelInfoId", model, "nodeNumber", number,
				"data[0].input", "From a program", "data[1].input", "12.50");
		assertEquals(500, program.status);
		assertTrue(program.body, program.body.contains("<key>License limit exceeded</key>"));
		assertTrue(program.body, program.body.contains("limit=0"));

		// A wrong key is reported alone even though Amount is missing, so the key is checked
		// before any value.
		program.post("/System/MessageStartEvent/start", "key", "wrong", "processModelInfoId", model, "nodeNumber", number,
				"data[0].input", "From a program");
		assertEquals(500, program.status);
		assertTrue(program.body, program.body.contains("<key>Invalid API Key</key><detail>wrong</detail>"));

		// A missing Subject and a non-decimal Amount are both reported without the licence error,
		// so value checks run before the licence.
		program.post("/System/MessageStartEvent/start", "key", key(), "processModelInfoId", model, "nodeNumber", number,
				"data[1].input", "twelve");
		assertEquals(500, program.status);
		assertTrue(program.body, program.body.contains("<key>data[0].input</key>"));
		assertTrue(program.body, program.body.contains("<key>data[1].input</key>"));
		assertTrue(program.body, !program.body.contains("License limit exceeded"));

		String task = events().node("Task 1").getNodeNumber().toString();
		// A node that is not a start event and an unknown model id are each named as key and
		// detail. The status is not checked here.
		program.post("/System/MessageStartEvent/start", "key", key(), "processModelInfoId", model, "nodeNumber", task);
		assertTrue(program.body, program.body.contains("<key>nodeNumber</key><detail>not start event</detail>"));
		program.post("/System/MessageStartEvent/start", "key", key(), "processModelInfoId", "999999", "nodeNumber", number);
		assertTrue(program.body, program.body.contains("<key>processModelInfoId</key><detail>not found</detail>"));
	}

	@Test
	public void messageReachesTheInstanceWaitingAtTheReceiveEventOnce() throws Exception {
		ProcessSeed seed = events();
		// The instance is left waiting at the Receive event, which is the only place a message can
		// reach it.
		long pi = seed.instanceAtEvent("Receive");
		String number = seed.node("Receive").getNodeNumber().toString();
		Browser program = new Browser();

		program.post("/System/IntermediateMessageReceiveEvent/receive", "key", "wrong", "processInstanceId", "" + pi,
				"nodeNumber", number, "data[1].input", "99");
		assertEquals(500, program.status);
		assertTrue(program.body, program.body.contains("<key>Invalid API Key</key><detail>wrong</detail>"));

		program.post("/System/IntermediateMessageReceiveEvent/receive", "key", key(), "processInstanceId", "" + pi,
				"nodeNumber", number, "data[1].input", "twelve");
		assertEquals(500, program.status);
		assertTrue(program.body, program.body.contains("<key>data[1].input</key>"));

		// A valid message is accepted, and the decimal keeps its scale, so it reads back as
		// "12.50".
		program.post("/System/IntermediateMessageReceiveEvent/receive", "key", key(), "processInstanceId", "" + pi,
				"nodeNumber", number, "data[1].input", "12.50");
		assertEquals(program.body, 200, program.status);
		assertEquals("12.50", amountOf(pi));

		// The token has already moved past Receive, so a second message finds no active token
		// there and fails.
		program.post("/System/IntermediateMessageReceiveEvent/receive", "key", key(), "processInstanceId", "" + pi,
				"nodeNumber", number, "data[1].input", "13");
		assertEquals(500, program.status);
		assertTrue(program.body, program.body.contains("<key>active token not found</key>"));
	}
}
