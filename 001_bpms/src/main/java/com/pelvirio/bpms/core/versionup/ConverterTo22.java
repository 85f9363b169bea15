/*
 * Rewrites the saved search criteria XML of process instance reports so that long and currency
 * elements become decimal elements. Each report whose XML contains either opening tag has its tags
 * renamed, is parsed again through the shared criteria parser, and is merged. Other reports are
 * left as they are.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessInstanceReportDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteriaParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 検索条件 XML の long / currency 要素を decimal 要素に変換するコンバーター
 */
@Component
@Scope("prototype")
public class ConverterTo22 implements Converter {

  private Logger log = LoggerFactory.getLogger(ConverterTo22.class);

  @Autowired
  private ProcessInstanceReportDao processInstanceReportDao;

  private ProcessInstanceCriteriaParser parser = ProcessInstanceCriteriaParser
      .getInstance();

  @Override
  @Transactional
  public void execute() {
    for (ProcessInstanceReport report : processInstanceReportDao.findAll()) {
      String xml = report.getCriteriaXml();

      if (!(xml.contains("<long>") || xml.contains("<currency>"))) {
        continue;
      }

      // This is a plain text replacement: <long>5</long> becomes <decimal>5</decimal>, but a tag
      // carrying attributes does not match.
      xml = xml.replaceAll("<long>", "<decimal>").replaceAll("</long>", "</decimal>");
      xml = xml.replaceAll("<currency>", "<decimal>").replaceAll("</currency>",
        "</decimal>");
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder().append("convert from:")
            .append(report.getCriteriaXml()).toString());
        log.info(new StringBuilder().append("convert to:").append(xml).toString());
      }
      try {
        // The "convert from" log above still shows the old XML because the report changes only
        // here. If the new XML does not parse, the run ends with an Error.
        report.setCriteria(parser.unmarshal(xml));

      } catch (ParseException e) {
        throw new Error(e);
      }

      processInstanceReportDao.merge(report);
    }
  }
}
