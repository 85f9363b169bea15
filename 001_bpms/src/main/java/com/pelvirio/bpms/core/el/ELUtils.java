/*
 * Static entry points that build a fresh resolver per call and turn failures into null or, for
 * templates, the unchanged input, logging the error instead of throwing. Date and long expressions
 * go through NowContextResolver, templates through ProcessInstanceContextResolver bound to a
 * process instance, and numeric expressions through ProcessDataContextResolver bound to a process
 * instance view.
 */
package com.pelvirio.bpms.core.el;

import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELUtils {

    public static final Logger log = LoggerFactory.getLogger(ELUtils.class);

    /**
     * Convenient method to evaluate date expression.
     * 
     * @param expression
     * @return
     */
    public static Date evaluateAsDate(String expression) {
        // Blank input, meaning null, empty or whitespace only, returns null before any resolver is
        // built.
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        // Only runtime exceptions are caught here; the resolver itself already returns null for
        // its own parse and evaluation errors.
        try {
            NowContextResolver resolver = new NowContextResolver();

            return resolver.evaluateAsDate(expression);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);

            return null;
        }
    }

    /**
     * Convenient method to evaluate long expression.
     * 
     * @param expression
     * @return
     */
    public static Long evaluateAsLong(String expression) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        try {
            NowContextResolver resolver = new NowContextResolver();

            return resolver.evaluateAsLong(expression);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);

            return null;
        }
    }

    /**
     * Convenient method to evaluate expression template.
     * 
     * @param pi
     * @param template
     * @return
     */
    public static String evaluate(ProcessInstance pi, String template) {
        // Text without '#{' is returned as-is without building a resolver; a null template also
        // takes this path and comes back null.
        if (!probablyExpressionUsed(template)) {
            return template;
        }

        try {
            ProcessInstanceContextResolver resolver = new ProcessInstanceContextResolver(
                    pi);

            return resolver.evaluateTemplate(template);
        } catch (Exception e) {
            log.error("Error while evaluate template:" + template, e);

            return template;
        }
    }

    /**
     * Convenient method to evaluate numeric expression.
     * 
     * @param piView
     * @param expression
     * @return
     */
    public static BigDecimal evaluateNumber(ProcessInstanceView piView,
            String expression) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        try {
            ProcessDataContextResolver resolver = new ProcessDataContextResolver(
                    piView);

            return resolver.evaluateNumber(expression);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);

            return null;
        }
    }

    /**
     * A plain substring test; text containing '#{' that is not a valid expression still reaches
     * the resolver and falls back through the catch in evaluate.
     */
    private static boolean probablyExpressionUsed(String template) {
        if (template != null && template.contains("#{")) {
            return true;
        }

        return false;
    }
}
