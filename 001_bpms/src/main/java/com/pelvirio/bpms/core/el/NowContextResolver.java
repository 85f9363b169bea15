/*
 * Turns strings into dates or longs, trying literal formats first and falling back to a SpEL
 * expression evaluated in a sandbox context. That context exposes #now and #today, and #me as the
 * current user's id when a current context with a user exists. The variables are fixed when an
 * instance is constructed, so a resolver built earlier keeps its original #me.
 */
package com.pelvirio.bpms.core.el;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.util.CurrentDate;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public class NowContextResolver {

    private static final Logger log = LoggerFactory
            .getLogger(NowContextResolver.class);

    private ExpressionParser parser;

    private SandboxEvaluationContext evaluationContext;

    public NowContextResolver() {
        this.parser = new SpelExpressionParser();

        this.evaluationContext = new SandboxEvaluationContext();
        evaluationContext.setVariable("now", new CurrentTimestamp());
        evaluationContext.setVariable("today", new CurrentDate());

        // Outside a current context, or when it has no user, #me is simply not set.
        if (QbpmConfiguration.getCurrentQbpmContext() != null) {
            final Quser quser = QbpmConfiguration.getCurrentQbpmContext().getQuser();
            if (quser != null) {
                evaluationContext.setVariable("me", quser.getId());
            }
        }
    }

    public Date evaluateAsDate(String expression) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        // First tries the JDBC year-month-day form, giving midnight of that day; any other shape
        // throws IllegalArgumentException and falls through.
        try {
            return java.sql.Date.valueOf(expression);
        } catch (IllegalArgumentException e) {
            // fall down
        }

        // Then a minute-precision pattern with a space separator; SimpleDateFormat is lenient by
        // default and parse may stop before the end of the text, so strings with extra trailing
        // text can still match here.
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(expression);
        } catch (ParseException e) {
            // fall down
        }

        // Only when both literal forms fail is the text treated as SpEL, such as an expression on
        // #now; parse and evaluation errors are logged at warn and yield null, while other runtime
        // exceptions propagate.
        try {
            return parser.parseExpression(expression).getValue(evaluationContext,
                    Date.class);
        } catch (org.springframework.expression.ParseException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }

            return null;
        } catch (EvaluationException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }

            return null;
        }
    }

    public Long evaluateAsLong(String expression) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        // A plain decimal integer such as '42' returns directly; anything else, including '42L' or
        // a value beyond the long range, falls through to SpEL.
        try {
            return Long.valueOf(expression);
        } catch (NumberFormatException e) {
            // fall down
        }

        try {
            return parser.parseExpression(expression).getValue(evaluationContext,
                    Long.class);
        } catch (org.springframework.expression.ParseException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }

            return null;
        } catch (EvaluationException e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage(), e);
            }

            return null;
        }
    }
}
