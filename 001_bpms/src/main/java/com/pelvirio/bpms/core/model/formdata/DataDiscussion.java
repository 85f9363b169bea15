/*
 * Discussion text field whose value keeps growing. New text is typed into a separate console
 * buffer, and consumeConsole appends it to the current value via Discussion.format with the actor,
 * then empties the buffer. getValue does not return the stored input as is: it trims it, turns
 * every line ending into "\n", and ensures the text ends with a newline. It returns null for input
 * that is null or only whitespace.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.model.processdata.ValidationRule;
import com.pelvirio.bpms.userweb.pe.discussion.Discussion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * TextAreaのフォーム。入力をうけとりテキストをデータにいれる。
 */
@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataDiscussion extends FormData<String> {

    public DataDiscussion() {
        /* no op */
    }
    /**
     * コンストラクタ。引数で値をセットするコンストラクタ。
     * @param value 設定する値
     */
    public DataDiscussion(String value) {
        this.setValue(value);
    }
    
    @Override
    public void setValue(String value) {
        if (value != null) {
            this.setInput(value);
        } else {
            this.setInput(null);
        }
    }

    /** {@inheritDoc} */
    @Override
    @XmlElement(name = "value")
    public String getValue() {
        if (getInput() != null) {
            // Example: "  a\r\nb  " is trimmed to "a\r\nb", becomes "a\nb" and is returned as
            // "a\nb\n"; input made only of whitespace becomes "" and yields null.
            String newValue = getInput().trim();
            // 改行コードを\nに統一する
            newValue = newValue.replaceAll("\r\n", "\n");
            // This runs after the "\r\n" replacement, so only lone carriage returns remain to be
            // turned into "\n".
            newValue = newValue.replace('\r', '\n');
            
            // 末尾を改行で終える
            if (StringUtils.isEmpty(newValue) == false && newValue.endsWith("\n") == false) {
                newValue += "\n";
            }
            if (!newValue.equals("")) {
                return newValue;
            }
        }
        return null;
    }
    
    @Override
    public void setRule(ValidationRule rule) {
        super.setRule(rule);
    }
    
    static final String CONSOLE_FIELD_PATTERN = "data[%d].console";
    
    public String getConsoleFieldName() {
        // For definition number 2 this gives "data[2].console".
        return String.format(CONSOLE_FIELD_PATTERN, getProcessDataDefinitionNumber());
    }
    
    /**
     * Starts as "" and is reset to "" after consuming, so an untouched field has nothing to
     * append.
     */
    private String console = "";
    
    /** Console input not yet appended to the value */
    public String getConsole() {
        return console;
    }

    public void setConsole(String console) {
        this.console = console;
    }
    
    /** Append the "console" string to the value */
    public void consumeConsole(String actor) {
        String con = getConsole();
        if (StringUtils.isEmpty(con)) {
            // ブランクはスルー
            return;
        }
        // Appends to the normalized value, so the earlier text already ends in "\n" before the new
        // formatted entry is added.
        String value = (getValue() == null ? "" : getValue()) + Discussion.format(getConsole(), actor);
        setValue(value);
        // Emptying the buffer keeps the same console text from being appended again on a later
        // call.
        setConsole(""); // flush
    }
}
