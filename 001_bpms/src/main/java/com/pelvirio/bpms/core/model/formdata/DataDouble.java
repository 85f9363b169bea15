/*
 * Form field for a Double, kept as the input string written by Double.toString and read back with
 * the Double(String) constructor. Unparsable text reads as null rather than throwing.
 */
package com.pelvirio.bpms.core.model.formdata;

public class DataDouble extends FormData<Double> {
    
    public DataDouble() {
        /* no op */
    }

    public DataDouble(Double value) {
        this.setValue(value);
    }

    @Override
    public void setValue(Double value) {
        if (value != null) {
            this.setInput(value.toString());
        } else {
            this.setInput(null);
        }
    }

    @Override
    public Double getValue() {
        if (getInput() == null) {
            return null;
        }
        Double value = null;
        try {
            // The constructor trims surrounding whitespace and also accepts forms such as "1e3",
            // "NaN" and "Infinity".
            value = new Double(getInput());
        } catch (NumberFormatException ex) {
            // nop
        }
        return value;
    }
}
