/*
 * JAXB root element for profile-based properties, holding the selected profile name as the
 * "selected" attribute and each profile as a repeated "profile" element.
 */
package com.pelvirio.bpms.archiver.property;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With XmlAccessType.NONE, only the two annotated fields are bound.
 */
@XmlRootElement(name="properties")
@XmlAccessorType(XmlAccessType.NONE)
public class SerializableProperties {
  @XmlAttribute(name="selected")
  private String selectedProfile;

  @XmlElement(name="profile")
  private SortedSet<SerializableProfile> properties = new TreeSet<SerializableProfile>();

  public String getSelectedProfile() {
    return this.selectedProfile;
  }

  public void setSelectedProfile(String selectedProfile) {
    this.selectedProfile = selectedProfile;
  }

  public SortedSet<SerializableProfile> getProperties() {
    return this.properties;
  }

  public void setProperties(SortedSet<SerializableProfile> properties) {
    this.properties = properties;
  }
}
