/*
 * Builds the HTML table skeleton for a node's form, with a title row followed by one row for each
 * data definition the node can read. Readable definition numbers are gathered first from the
 * node's accessibilities, then the model's definitions are sorted and filtered against them. Each
 * data row holds the escaped definition name and an empty div whose id carries the definition
 * number.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.spring.UserLocaleMessageSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FormHtmlBuilder {
	@Autowired
	UserLocaleMessageSource messageSource;

	public String build(Node node) {

		StringBuilder sb = new StringBuilder();

		sb.append("<table class='form' style='width: 100%;'>");

		sb.append("<tbody>");
		sb.append("<tr>");
		sb.append("<th class='vertical-header'>");
		sb.append(messageSource.getMessage("taskForm.title"));
		sb.append("</th>");
		sb.append("<td class='system'>");
		sb.append("<div id='data-title'></div>");
		sb.append("</td>");
		sb.append("</tr>");

		List<ProcessDataDefinition> pdds = node.getProcessModel().getProcessDataDefinitions();
		// Holds the definition numbers whose accessibility for this node is readable; definitions
		// missing from the set get no row.
		Set<Long> accessibleDataDefNumbers = new HashSet<Long>();
		for (ProcessDataAccessibility pda : node.getProcessDataAccessibilities()) {
			if (pda.getAccessibility().isReadable()) {
				accessibleDataDefNumbers.add(pda.getProcessDataDefinition()
						.getProcessDataDefinitionNumber());
			}
		}

		// Sorts by ProcessDataDefinition's natural order, so rows appear in that order.
		Collections.sort(pdds);

		for (ProcessDataDefinition pdd : pdds) {
			Long pddNumber = pdd.getProcessDataDefinitionNumber();
			if (accessibleDataDefNumbers.contains(pddNumber)) {
				sb.append("<tr>");
				sb.append("<th class='vertical-header'>");
				// The name is HTML-escaped; the div id needs no escaping because it is built from
				// a Long.
				sb.append(StringEscapeUtils.escapeHtml(pdd.getName()));
				sb.append("</th>");
				sb.append("<td class='system'>");
				// Definition number 4 produces the placeholder "<div id='data-4'></div>".
				sb.append("<div id='data-" + pddNumber + "'></div>");
				sb.append("</td>");
				sb.append("</tr>");
			}
		}

		sb.append("</tbody>");
		sb.append("</table>");

		return sb.toString();
	}
}
