/*
 * Holds the length and display settings for a string process-data field and binds them to XML
 * through JAXB. Each setting is an optional Integer that is null when unset and is converted
 * through IntegerAdapter. Equality covers the three settings plus whatever BasicDetail compares.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.parser.IntegerAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement(name = "string-detail", namespace = "process-data-definition-detail")
@XmlAccessorType(XmlAccessType.NONE)
public class StringDetail extends BasicDetail {
    /**
     * A null value means no max-length element was read or set.
     */
    @XmlElement(name = "max-length", namespace = "process-data-definition-detail")
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer maxLength = null;

    @XmlElement(name = "min-length", namespace = "process-data-definition-detail")
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer minLength = null;

    @XmlElement(name = "textarea-rows", namespace = "process-data-definition-detail")
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer textareaRows = null;

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getTextareaRows() {
        return textareaRows;
    }

    public void setTextareaRows(Integer textareaRows) {
        this.textareaRows = textareaRows;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances get equal hashes;
        // HashCodeBuilder accepts null fields.
        return new HashCodeBuilder()
            .append(this.maxLength)
            .append(this.minLength)
            .append(this.textareaRows)
            .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Exact class match, so a subclass instance with identical values is never equal to a
        // StringDetail.
        if (obj.getClass() != this.getClass()) {
            return false;
        }

        StringDetail rhs = (StringDetail) obj;
        // appendSuper folds in BasicDetail's own equality, so differing inherited state makes the
        // result false.
        return new EqualsBuilder().appendSuper(super.equals(obj))
            .append(this.maxLength, rhs.maxLength)
            .append(this.minLength, rhs.minLength)
            .append(this.textareaRows, rhs.textareaRows)
            .isEquals();
    }
}
