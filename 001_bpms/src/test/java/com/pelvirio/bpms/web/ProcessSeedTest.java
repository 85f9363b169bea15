/*
 * Seeds a process model and instances through the web app's Spring context. It then drives them
 * with the same engine calls the form pages use. Every check first narrows an engine list to one
 * seeded instance with find, because the shared web app keeps other instances in the same lists.
 * The first task's form is filled and saved, the test polls for the instance's next work item, and
 * it reads the saved value back from the second task's form.
 */
package com.pelvirio.bpms.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;

/**
 * A seeded instance is the administrator's work: its form opens with the model's two fields, and
 * submitting it moves the token on to the second task; an offered one can be accepted, and one can
 * be seeded at the second task.
 */
public class ProcessSeedTest extends WebAppTestSupport {

	@Test
	public void seededInstanceAtTask1IsWorkedThroughItsFormToTask2() throws Exception {
		Quser admin = ProcessSeed.login(spring(), ADMIN);
		ProcessSeed seed = ProcessSeed.model(spring(), "Seeded process");
		long pi = seed.instanceAtTask(admin, 1);
		long wi = seed.workitemOf(pi);
		QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
		Workitem mine = find(context.findAllocatedAndStartedWorkitems(), pi);
		assertEquals(wi, mine.getId().longValue());
		assertEquals("Task 1", mine.getActivity().getNode().getName());

		PeQbpmContext pe = spring().getBean(PeQbpmContext.class);
		WorkitemForm form = new WorkitemForm();
		pe.executeWorkitem(wi, form);
		List<String> fields = new ArrayList<String>();
		for (FormData data : form.getData().values()) {
			fields.add(data.getName() + (data.isRequired() ? "*" : ""));
		}
		// Each field prints as its name, with a star when it is required, in the order getData
		// yields them: Subject is required and Amount is not.
		assertEquals("[Subject*, Amount]", fields.toString());
		form.getData().get("0").setInput("Seeded subject");
		pe.saveInputData(wi, form);

		Workitem next = null;
		// The loop tries up to 40 times, 500 ms apart, 20 seconds in all. It needs the finished
		// Task 1 item to have left the list, or find returns it at once and the Task 2 check
		// fails. If nothing appears, next stays null and the check below throws a
		// NullPointerException.
		for (int i = 0; i < 40 && next == null; i++) {
			Thread.sleep(500);
			next = find(context.findAllocatedAndStartedWorkitems(), pi);
		}
		assertEquals("Task 2", next.getActivity().getNode().getName());
		WorkitemForm nextForm = new WorkitemForm();
		pe.executeWorkitem(next.getId(), nextForm);
		assertEquals("Seeded subject", nextForm.getData().get("0").getValue());

		long offered = seed.offeredAtTask(1);
		assertNotNull(find(context.findOfferedWorkitems(), offered));
		assertEquals(Workitem.State.ALLOCATED, pe.acceptWorkitem(seed.workitemOf(offered), false).get(0).getState());
		long atTask2 = seed.instanceAtTask(admin, 2);
		assertEquals("Task 2", find(context.findAllocatedAndStartedWorkitems(), atTask2).getActivity().getNode().getName());
	}

	/**
	 * Returns the first work item whose process instance id equals the given one, or null when
	 * none matches.
	 */
	private static Workitem find(List<Workitem> workitems, long processInstanceId) {
		for (Workitem workitem : workitems) {
			if (workitem.getProcessInstance().getId() == processInstanceId) {
				return workitem;
			}
		}
		return null;
	}
}
