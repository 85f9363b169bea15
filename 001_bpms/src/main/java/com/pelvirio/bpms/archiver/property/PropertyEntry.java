package com.pelvirio.bpms.archiver.property;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * One property, written as &lt;entry key="..."&gt;value&lt;/entry&gt;. Entries order by key (a null
 * key first), so a sorted set keeps one entry per key.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class PropertyEntry implements Comparable<PropertyEntry> {
  @XmlAttribute(name="key")
  private String key;

  @XmlValue
  private String value;

  /**
   * JAXB needs this no-argument constructor.
   */
  PropertyEntry() {
  }

  public PropertyEntry(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return this.key;
  }

  public String getValue() {
    return this.value;
  }

  @Override
  public int compareTo(PropertyEntry other) {
    return new CompareToBuilder().append(this.key, other.key).toComparison();
  }
}
