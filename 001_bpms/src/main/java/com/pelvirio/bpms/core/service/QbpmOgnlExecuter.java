/*
 * Evaluates an expression written as ${...} with OGNL against a map that holds the process
 * instance under the key "processInstance", converting the result to the requested class.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.model.ProcessInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ognl.Ognl;
import ognl.OgnlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QbpmOgnlExecuter {

    private static final Logger log = LoggerFactory.getLogger(QbpmOgnlExecuter.class);

    /**
     * The whole string must be ${, one or more printable non-space characters, and };
     * "${processInstance.id}" yields "processInstance.id", while "x ${a}" or "${a b}" do not
     * match.
     */
    private static final Pattern p = Pattern.compile("^\\$\\{(\\p{Graph}+)}$");

    @SuppressWarnings("unchecked")
    public <T> T getValue(String expression, ProcessInstance processInstance, Class<T> clazz) {
        if (expression == null) {
            return null;
        }
        Matcher m = p.matcher(expression);
        if (m.matches()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("processInstance", processInstance);

            String exp1 = m.group(1);
            // OGNL or argument errors are logged and end in null, the same result as a null or
            // non-matching expression.
            try {
                return (T) Ognl.getValue(exp1, (Object) map, clazz);
            } catch (OgnlException e) {
                log.warn(e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                log.warn(e.getMessage(), e);
            }
        }

        return null;

    }

}
