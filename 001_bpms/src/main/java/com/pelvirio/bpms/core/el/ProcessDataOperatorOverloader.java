/*
 * Takes over SpEL arithmetic whenever either operand is a process data view, a Number or a
 * BigDecimalOperand, doing the work in BigDecimal and returning a BigDecimalOperand. Operands are
 * first unwrapped from TypedValue, then converted to BigDecimal according to their type. Add,
 * subtract, multiply, divide, modulus and power are truncated to ten decimals; any other operator
 * yields null.
 */
package com.pelvirio.bpms.core.el;

import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessDataView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.Operation;
import org.springframework.expression.OperatorOverloader;
import org.springframework.expression.TypedValue;

/**
 * 
 * @see org.springframework.expression.spel.ast.OpPlus
 * @see org.springframework.expression.spel.ast.OpMinus
 * @see org.springframework.expression.spel.ast.OpMultiply
 */
public class ProcessDataOperatorOverloader implements OperatorOverloader {

    private static final Logger log = LoggerFactory
            .getLogger(ProcessDataOperatorOverloader.class);

    @Override
    public boolean overridesOperation(Operation operation, Object leftOperand,
            Object rightOperand) throws EvaluationException {

        // One decimal-like operand is enough to claim the operation, so mixed cases such as a view
        // plus a string also land here and succeed only if the other side converts in
        // getBigDecimalValue.
        if (isDecimalOperation(leftOperand, rightOperand)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isDecimalOperation(Object leftOperand, Object rightOperand) {
        leftOperand = unwrap(leftOperand);
        rightOperand = unwrap(rightOperand);

        if (leftOperand instanceof ProcessDataView
                || rightOperand instanceof ProcessDataView
                || leftOperand instanceof Number || rightOperand instanceof Number
                || leftOperand instanceof BigDecimalOperand
                || rightOperand instanceof BigDecimalOperand) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recurses so nested TypedValue wrappers are peeled until a plain value remains; null passes
     * through unchanged.
     */
    private Object unwrap(Object value) {
        if (value instanceof TypedValue) {
            return unwrap(((TypedValue) value).getValue());
        }
        return value;
    }

    @Override
    public Object operate(Operation operation, Object leftOperand,
            Object rightOperand) throws EvaluationException {
        leftOperand = unwrap(leftOperand);
        rightOperand = unwrap(rightOperand);

        if (isDecimalOperation(leftOperand, rightOperand)) {
            return operateDecimal(operation, leftOperand, rightOperand);
        } else {
            throw new EvaluationException("invalid operand type");
        }
    }

    private BigDecimalOperand operateDecimal(Operation operation,
            Object leftOperand, Object rightOperand) throws EvaluationException {
        BigDecimal left = getBigDecimalValue(leftOperand);
        BigDecimal right = getBigDecimalValue(rightOperand);

        // Each result is truncated toward zero at ten decimals, e.g. 1 / 3 gives 0.3333333333 and
        // -1 / 3 gives -0.3333333333.
        switch (operation) {
        case ADD:
            return new BigDecimalOperand(left.add(right).setScale(10,
                    RoundingMode.DOWN));
        case SUBTRACT:
            return new BigDecimalOperand(left.subtract(right).setScale(10,
                    RoundingMode.DOWN));
        case DIVIDE:
            // A zero divisor makes BigDecimal.divide throw ArithmeticException, which is not an
            // EvaluationException.
            return new BigDecimalOperand(left.divide(right, 10, RoundingMode.DOWN));

        case MULTIPLY:
            return new BigDecimalOperand(left.multiply(right).setScale(10,
                    RoundingMode.DOWN));
        case MODULUS:
            return new BigDecimalOperand(left.remainder(right).setScale(10,
                    RoundingMode.DOWN));
        case POWER:
            // The exponent is the right operand's intValue, which drops any fraction, e.g. 2 ^ 3.9
            // computes 2 to the power 3, 8.0000000000; a negative exponent makes BigDecimal.pow
            // throw ArithmeticException.
            return new BigDecimalOperand(left.pow(right.intValue()).setScale(10,
                    RoundingMode.DOWN));
        default:
            break;
        }
        // other operations are not supported
        return null;
    }

    private BigDecimal getBigDecimalValue(Object operand)
            throws EvaluationException {

        // A view converts through its raw value only when its data type is DECIMAL, and that raw
        // value must then be a BigDecimal for the cast to succeed.
        if (operand instanceof ProcessDataView
                && (((ProcessDataView) operand).getDataType()) == ProcessDataDefinition.DataType.DECIMAL) {

            return (BigDecimal) ((ProcessDataView) operand).getRawValue();

        } else if (operand instanceof BigDecimalOperand) {
            return ((BigDecimalOperand) operand).getValue();

        } else if (operand instanceof Number) {
            Number number = (Number) operand;
            // valueOf uses the double's shortest string form, so 0.1 stays 0.1; a Float is widened
            // first, so 0.1f becomes 0.10000000149011612.
            if (number instanceof Double || number instanceof Float) {
                return BigDecimal.valueOf(number.doubleValue());
            } else if (number instanceof BigDecimal) {
                return (BigDecimal) number;
            } else if (number instanceof BigInteger) {
                return new BigDecimal((BigInteger) number);
            } else {
                // Remaining Number types, such as Integer, Long or Short, go through longValue,
                // which drops any fraction a custom Number subclass might carry.
                return new BigDecimal(number.longValue());
            }

        } else if (operand instanceof String) {
            // Numeric strings such as '12.5' convert; a non-numeric string is logged at info and
            // falls through to the throw.
            try {
                return new BigDecimal((String) operand);
            } catch (NumberFormatException e) {
                log.info("invalid decimal string:" + operand);
            }
        }

        // Reached for null, for unconvertible strings and for any operand no branch above accepts,
        // which fails the whole SpEL evaluation.
        throw new EvaluationException("invalid operand type: " + operand);
    }
}
