/*
 * Fills in template strings for one process instance. Expressions inside the template delimiters,
 * #{ and } by default for TemplateParserContext, are evaluated in a sandboxed context whose root
 * is a view of that instance, with a date formatting function available. Build one resolver per
 * instance, then call evaluateTemplate for each template.
 */
package com.pelvirio.bpms.core.el;

import com.pelvirio.bpms.core.el.method.DateMethod;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public class ProcessInstanceContextResolver {
	
	private static final Logger log = LoggerFactory.getLogger(ProcessInstanceContextResolver.class);
	private ExpressionParser parser = new SpelExpressionParser();
	private ParserContext parserContext = new TemplateParserContext();
	private SandboxEvaluationContext evaluationContext;
	
	public ProcessInstanceContextResolver(ProcessInstance pi) {
		
		// Expressions read the instance through this view, and only as far as the sandbox's
		// allowed class list permits.
		evaluationContext = new SandboxEvaluationContext(new ProcessInstanceView(pi));
		try{
			// Exposed to templates as #format(date, pattern). If the method lookup fails, the
			// error is only logged and the resolver is still built, but without the format
			// function.
			evaluationContext.registerFunction("format", DateMethod.class.getMethod("format", Date.class, String.class));
		}catch(Exception e){
			log.error("Resolver initialization error.", e);
		}
	}
	
	/**
	 * @param template テンプレート文字列。式はProcessInstanceViewをrootとして評価する。
	 * @return 式の評価結果を埋め込んだ文字列を返す。
	 */
	public String evaluateTemplate(String template){
		// The template is parsed again on every call. Literal text is kept and each #{...} block
		// is evaluated and converted to String.
		return parser.parseExpression(template, parserContext).getValue(evaluationContext, String.class);
	}
}
