package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.ProcessDataDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Representing process data definition's list(bunch of field) data item detail.
 */
@XmlRootElement(name = "list-detail", namespace = "process-data-definition-detail")
@XmlAccessorType(XmlAccessType.NONE)
public class ListDetail implements ProcessDataDefinitionDetail {
    /**
     * List of {@link SubDataDefinition}.
     */
    @XmlElementWrapper(name = "sub-data-defs", namespace = "process-data-definition-detail")
    @XmlElementRef(type = SubDataDefinition.class)
    private List<SubDataDefinition> dataItems = new ArrayList<SubDataDefinition>();

    /**
     * Get list of {@link SubDataDefinition}.
     *
     * @return list of {@link SubDataDefinition}
     */
    public List<SubDataDefinition> getDataItems() {
        // Returns the live list, so callers add or remove sub items directly. The list is never
        // null unless JAXB replaces it.
        return dataItems;
    }

    /**
     * Representing definition of sub item of {@link ListDetail}.
     */
    @XmlRootElement(name = "sub-data-def", namespace = "process-data-definition-detail")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class SubDataDefinition implements Serializable {
        /**
         * Name.
         */
        @XmlElement(name = "name", namespace = "process-data-definition-detail")
        private String name;

        /**
         * Data type.
         */
        @XmlElement(name = "data-type", namespace = "process-data-definition-detail")
        private ProcessDataDefinition.DataType dataType;

        /**
         * Details which is corresponding to the {@link #dataType}.
         */
        @XmlElementRefs({
            // Only these three detail classes are mapped as XML elements for a sub item's detail.
            @XmlElementRef(type = StringDetail.class),
            @XmlElementRef(type = DecimalDetail.class),
            @XmlElementRef(type = SimpleSelectDetail.class)
        })
        private ProcessDataDefinitionDetail detail;

        /**
         * {@inheritDoc}
         * <p>
         * Compares name, data type and detail.
         */
        @Override
        public boolean equals(Object obj) {
            // The exact-class check means an instance of a subclass never equals a
            // SubDataDefinition.
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            SubDataDefinition rhs = (SubDataDefinition) obj;
            // Detail is compared through its own equals, so detail classes need value-based equals
            // for two definitions to match.
            return new EqualsBuilder()
                          .append(name, rhs.name)
                          .append(dataType,  rhs.dataType)
                          .append(detail,  rhs.detail)
                          .isEquals();
        }

        /**
         * {@inheritDoc}
         * <p>
         * Builds the hash code from name, data type and detail.
         */
        @Override
        public int hashCode() {
            // Uses the same three fields as equals to keep both consistent. Changing name,
            // dataType or detail after insertion into a hash-based collection breaks lookups.
            return new HashCodeBuilder()
                         .append(name)
                         .append(dataType)
                         .append(detail)
                         .toHashCode();
        }

        /**
         * Get name.
         *
         * @return name.
         */
        public String getName() {
            return name;
        }

        /**
         * Set name.
         * @param name new name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Get {@link ProcessDataDefinition.DataType}.
         *
         * @return data type
         */
        public ProcessDataDefinition.DataType getDataType() {
            return dataType;
        }

        /**
         * Set {@link ProcessDataDefinition.DataType}.
         *
         * @param dataType new data type
         */
        public void setDataType(ProcessDataDefinition.DataType dataType) {
            this.dataType = dataType;
        }

        /**
         * Get detail.
         *
         * @return detail.
         */
        public ProcessDataDefinitionDetail getDetail() {
            return detail;
        }

        /**
         * Set detail.
         *
         * @param detail new detail
         */
        public void setDetail(ProcessDataDefinitionDetail detail) {
            this.detail = detail;
        }
    }
}
