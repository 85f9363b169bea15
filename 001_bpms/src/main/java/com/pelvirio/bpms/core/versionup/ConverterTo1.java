/*
 * Version-up step that looks up and drops the constraints the database lists for
 * ALLOCATED_QUSER_ID and ALLOCATED_QGROUP_ID in SWIMLANE_INSTANCE, inside one transaction. Each
 * column is handled independently, so a missing constraint on one does not block the other.
 */
package com.pelvirio.bpms.core.versionup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * SWIMLANE_INSTANCEのALLOCATED_QUSER_IDとALLOCATED_QGROUP_IDからの外部キー排除
 * 
 */
@Component
@Scope("prototype")
public class ConverterTo1 implements Converter {

  private static final Logger log = LoggerFactory.getLogger(ConverterTo1.class);

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @Override
  @Transactional
  public void execute() {
    // If no constraint row exists, queryForObject throws EmptyResultDataAccessException, which is
    // ignored, so running the step again does nothing. More than one matching row makes
    // queryForObject throw a different exception that is not caught.
    try {
      String constraint = jdbcTemplate
          .queryForObject(
              "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_NAME='SWIMLANE_INSTANCE' AND COLUMN_LIST='ALLOCATED_QUSER_ID'",
              String.class);
      jdbcTemplate.execute(new StringBuilder("ALTER TABLE SWIMLANE_INSTANCE DROP CONSTRAINT ").append(constraint)
          .toString());
    } catch (EmptyResultDataAccessException e) {
      //ignore
    }
    // Same lookup and drop as above, applied to the group column.
    try {
      String constraint = jdbcTemplate
          .queryForObject(
              "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_NAME='SWIMLANE_INSTANCE' AND COLUMN_LIST='ALLOCATED_QGROUP_ID'",
              String.class);
      jdbcTemplate.execute(new StringBuilder("ALTER TABLE SWIMLANE_INSTANCE DROP CONSTRAINT ").append(constraint)
          .toString());
    } catch (EmptyResultDataAccessException e) {
      //ignore
    }
  }
}
