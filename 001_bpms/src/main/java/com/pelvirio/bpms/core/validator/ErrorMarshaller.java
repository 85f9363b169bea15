/*
 * Turns ModelErrors into an XML string with JAXB, creating one Marshaller lazily and sharing it
 * across calls.
 */
package com.pelvirio.bpms.core.validator;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class ErrorMarshaller {

  private static Marshaller marshaller = null;

  public static String marshall(ModelErrors errors) {
    try {
      synchronized (ErrorMarshaller.class) {
        if (marshaller == null) {
          JAXBContext context = JAXBContext.newInstance(ModelErrors.class);
          marshaller = context.createMarshaller();
        }
      }
      StringWriter writer = new StringWriter();
      // A JAXB Marshaller is not thread-safe, so marshalling is serialized on it; the class lock
      // ensures only one instance is built.
      synchronized (marshaller) {
        marshaller.marshal(errors, writer);
      }
      return writer.toString();
    } catch (JAXBException e) {
      throw new RuntimeException("モデル解析結果を XML に変換できません。", e);
    }
  }

}
