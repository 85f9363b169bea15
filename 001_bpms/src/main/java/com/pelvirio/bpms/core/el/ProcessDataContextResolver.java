/*
 * Evaluates SpEL against a sandbox context built over a process instance view, with this package's
 * operator overloader and type converter installed so arithmetic is done on decimals. Templates
 * are rendered to a String, and numeric expressions yield a BigDecimal.
 */
package com.pelvirio.bpms.core.el;

import com.pelvirio.bpms.core.model.ProcessInstanceView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public class ProcessDataContextResolver {

    private static final Logger log = LoggerFactory
            .getLogger(ProcessDataContextResolver.class);

    private ExpressionParser parser;

    private ParserContext parserContext;

    private SandboxEvaluationContext evaluationContext;

    public ProcessDataContextResolver(ProcessInstanceView processInstanceView) {
        this.parser = new SpelExpressionParser();
        this.parserContext = new TemplateParserContext();
        this.evaluationContext = new SandboxEvaluationContext(processInstanceView);
        // A failure installing either component is only logged, so the resolver is still
        // constructed without it.
        try {
            evaluationContext.setOperatorOverloader(new ProcessDataOperatorOverloader());
            evaluationContext.setTypeConverter(new ProcessDataTypeConverter());
        } catch (Exception e) {
            log.error("Resolver initialization error.", e);
        }
    }

    /**
     * TemplateParserContext treats text inside #{ } as expressions and the rest as literals, the
     * same marker ELUtils checks before calling in.
     */
    public String evaluateTemplate(String expression) {
        return parser.parseExpression(expression, parserContext).getValue(
                evaluationContext, String.class);
    }

    /**
     * return value for numeric evaluation, scaled to 10 digits and rounded
     * down.
     * 
     * @param expression
     * @return revised BigDecimal value
     */
    public BigDecimal evaluateNumber(String expression) {
        // The result is converted to BigDecimalOperand and unwrapped, then truncated to ten
        // decimals, e.g. 2.71828182845 becomes 2.7182818284.
        return parser.parseExpression(expression)
                .getValue(evaluationContext, BigDecimalOperand.class).getValue()
                .setScale(10, RoundingMode.DOWN);
    }

}
