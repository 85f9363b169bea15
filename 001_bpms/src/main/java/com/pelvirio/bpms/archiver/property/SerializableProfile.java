package com.pelvirio.bpms.archiver.property;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * One named profile, written as &lt;profile name="..."&gt; holding its entries. Profiles order by
 * name (a null name first), so a sorted set keeps one profile per name.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class SerializableProfile implements Comparable<SerializableProfile> {
  @XmlAttribute(name="name")
  private String name;

  @XmlElement(name="entry")
  private SortedSet<PropertyEntry> entries = new TreeSet<PropertyEntry>();

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public SortedSet<PropertyEntry> getEntries() {
    return this.entries;
  }

  public void setEntries(SortedSet<PropertyEntry> entries) {
    this.entries = entries;
  }

  @Override
  public int compareTo(SerializableProfile other) {
    return new CompareToBuilder().append(this.name, other.name).toComparison();
  }
}
