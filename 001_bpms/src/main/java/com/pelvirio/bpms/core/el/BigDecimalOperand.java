package com.pelvirio.bpms.core.el;

import java.math.BigDecimal;

/**
 * A decimal taking part in expression arithmetic. Numbers and decimal process data are converted
 * to it, and ProcessDataOperatorOverloader computes on its value.
 */
public class BigDecimalOperand {

    private final BigDecimal value;

    public BigDecimalOperand(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    /**
     * The text a template shows: the plain decimal form without an exponent, for example
     * 0.3000000000; empty for a null value.
     */
    @Override
    public String toString() {
        return (value == null) ? "" : value.toPlainString();
    }
}
