/*
 * Builds a default HTML form template that lays out process data definitions, and pulls the style
 * and body contents out of an HTML string. The model and node overloads choose and sort
 * definitions, then hand the list to the list overload, which writes the whole document. That
 * overload puts a title row and one row per non-LIST definition into one table, then gives each
 * LIST definition its own table. Every data cell is an empty div whose id is "data-" plus the
 * definition number.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.spring.UserLocaleMessageSource;
import com.pelvirio.bpms.util.SimpleStringEscapeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FormHtmlTemplateBuilder {

    private final static Logger log = LoggerFactory.getLogger(FormHtmlTemplateBuilder.class);

    @Autowired
    UserLocaleMessageSource messageSource;

    public String buildLikeNormal(ProcessModel model) {
        List<ProcessDataDefinition> definitionList = model.getProcessDataDefinitions();
        // Sorts the list returned by the model's getter in place, so the template follows view
        // order.
        Collections.sort(definitionList, new ProcessDataDefinition.ViewOrderComparator());
        return buildLikeNormal(definitionList);
    }

    public String buildLikeNormal(Node node) {
        List<ProcessDataDefinition> definitionList = node.getProcessModel().getProcessDataDefinitions();
        List<ProcessDataDefinition> targetList = new ArrayList<ProcessDataDefinition>();
        // Readable definitions are matched by number, not by object, and the set collapses
        // duplicate accessibilities to one entry.
        Set<Long> definitionNumberSet = new HashSet<Long>();
        for (ProcessDataAccessibility pa : node.getProcessDataAccessibilities()) {
            if (pa.getAccessibility().isReadable()) {
                definitionNumberSet.add(pa.getProcessDataDefinition().getProcessDataDefinitionNumber());
            }
        }
        // Filtering the sorted full list, rather than walking the accessibilities, keeps view
        // order in the output.
        Collections.sort(definitionList, new ProcessDataDefinition.ViewOrderComparator());
        for (ProcessDataDefinition pd : definitionList) {
            if (definitionNumberSet.contains(pd.getProcessDataDefinitionNumber())) {
                targetList.add(pd);
            }
        }
        return buildLikeNormal(targetList);
    }

    public String buildLikeNormal(List<ProcessDataDefinition> definitionList) {
        StringBuilder template = new StringBuilder();
        template.append("<html>").append("\n");
        template.append("  <head>").append("\n");
        template.append("  </head>").append("\n");
        template.append("  <body>").append("\n");
        template.append("    <table class=\"default-tform-table\" style=\"width: 100%;\">").append("\n");
        template.append("      <tbody>").append("\n");

        // 件名の行
        template.append("        <tr>");
        template.append("<th class=\"default-tform-vheader\">");
        // The header label is looked up by message key, not taken from any definition.
        template.append(messageSource.getMessage("taskForm.title"));
        template.append("</th>");
        template.append("<td class=\"default-tform-cell\">");
        // The title cell uses the fixed id "data-title", so it never clashes with the numeric
        // "data-N" ids.
        template.append("<div id=\"data-title\"></div>");
        template.append("</td>");
        template.append("</tr>").append("\n");

        for (ProcessDataDefinition pd : definitionList) {
            // LIST definitions are left out of this table and written by the second loop after the
            // table closes.
            if (pd.getDataType() == ProcessDataDefinition.DataType.LIST) {
                continue;
            }
            Long number = pd.getProcessDataDefinitionNumber();
            template.append("        <tr>");
            template.append("<th class=\"default-tform-vheader\">");
            // Definition names are HTML-escaped so they are shown as text and not read as markup.
            template.append(SimpleStringEscapeUtils.escapeHtml(pd.getName()));
            template.append("</th>");
            template.append("<td class=\"default-tform-cell\">");
            // For definition number 12 this gives id "data-12", and a null number gives
            // "data-null".
            template.append("<div id=\"data-" + number + "\"></div>");
            template.append("</td>");
            template.append("</tr>").append("\n");
        }
        template.append("      </tbody>").append("\n");
        template.append("    </table>").append("\n");
        // The second pass gives each LIST definition a separate full-width table whose single cell
        // spans both columns, with the name only in an HTML comment.
        for (ProcessDataDefinition pd : definitionList) {
            if (pd.getDataType() != ProcessDataDefinition.DataType.LIST) {
                continue;
            }
            Long number = pd.getProcessDataDefinitionNumber();
            template.append("    <table class=\"default-tform-table\" style=\"width: 100%;\">").append("\n");
            template.append("      <tbody>").append("\n");
            template.append("        <tr>");
            template.append("<td class=\"default-tform-cell\" colspan=\"2\">");
            template.append("<!-- ");
            template.append(SimpleStringEscapeUtils.escapeHtml(pd.getName()));
            template.append("-->");
            template.append("<div id=\"data-" + number + "\"></div>");
            template.append("</td>");
            template.append("</tr>").append("\n");
            template.append("      </tbody>").append("\n");
            template.append("    </table>").append("\n");
        }
        template.append("  </body>").append("\n");
        template.append("</html>").append("\n");
        return template.toString();
    }
    /**
     * The greedy group with DOTALL captures everything from the first opening tag to the last
     * closing tag, so two style blocks come back as one span that includes the markup between
     * them. The tag must be bare or followed by a space and attributes.
     */
    private static final Pattern stylePattern = Pattern.compile("<style(?:| [^>]*)>(.*)</style>", Pattern.DOTALL | Pattern.MULTILINE);
    private static final Pattern bodyPattern = Pattern.compile("<body(?:| [^>]*)>(.*)</body>", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Adds a "style" or "body" key only when that tag is found, so the map is empty if neither
     * matches. A null html throws NullPointerException from the matcher.
     */
    public Map<String, String> extractParts(String html) {
        Map<String, String> part = new HashMap<String, String>();
        Matcher styleMatcher = stylePattern.matcher(html);
        Matcher bodyMatcher = bodyPattern.matcher(html);
        if (styleMatcher.find()) {
            part.put("style", styleMatcher.group(1));
        }
        if (bodyMatcher.find()) {
            part.put("body", bodyMatcher.group(1));
        }
        return part;
    }

}
