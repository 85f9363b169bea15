/*
 * Counts and exports process logs between two dates, both through ProcessLogDao. createCsvFile
 * loads the matching logs and fills each one's message text with composeMessage. It then writes a
 * header row and one row per log through CsvBuilder, and returns the whole text as UTF-8 bytes.
 * composeMessage builds a message key from the log type and formats it with the log's stored
 * detail.
 */
package com.pelvirio.bpms.core.log;

import com.pelvirio.bpms.core.dao.ProcessLogDao;
import com.pelvirio.bpms.core.model.ProcessLog;
import com.pelvirio.bpms.spring.UserLocaleMessageSource;
import com.pelvirio.bpms.util.CsvBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessLogService {
	@Autowired
	private ProcessLogDao processLogDao;

	@Autowired
	private UserLocaleMessageSource userLocaleMessageSource;

	/**
	 * Delegates to the DAO's date-range count and narrows the result to int with a cast.
	 */
	public int count(final Date fromDate, final Date toDate) {
		return (int) processLogDao.queryCountByDateRange(fromDate, toDate);
	}

	public InputStream createCsvFile(final Date fromDate, final Date toDate) {
		// The whole list and the finished CSV text are held in memory before the stream is
		// returned.
		final List<ProcessLog> logs = processLogDao.findByDateRange(fromDate, toDate);

		// The fourteen header cells must stay in the same order as the cells appended for each row
		// in the loop below.
		final CsvBuilder builder = new CsvBuilder();
		builder.append("ID");
		builder.append("Time");
		builder.append("Type");
		builder.append("Detail");
		builder.append("User ID");
		builder.append("User Name");
		builder.append("Node ID");
		builder.append("Task/Event");
		builder.append("Process Model ID");
		builder.append("Process Model Version");
		builder.append("Process Model");
		builder.append("Process ID");
		builder.append("Workitem ID");
		builder.append("Token ID");
		builder.newLine();
		for (final ProcessLog log : logs) {
			// Must run before getMessage is read, since this call is what sets the message on the
			// log.
			composeMessage(log);

			builder.append(log.getId());
			builder.append(log.getDatetime());
			// Each log must have a non-null type here.
			builder.append(log.getLogType().toString());
			builder.append(log.getMessage());
			builder.append(log.getQuserId());
			builder.append(log.getQuserName());
			builder.append(log.getNodeId());
			builder.append(log.getNodeName());
			builder.append(log.getProcessModelInfoId());
			builder.append(log.getProcessModelVersion());
			builder.append(log.getProcessModelName());
			builder.append(log.getProcessInstanceId());
			builder.append(log.getWorkitemId());
			builder.append(log.getTokenId());
			builder.newLine();
		}
		try {
			// UTF-8 is a charset every Java platform must support, so the null return below is not
			// reached in practice.
			return new ByteArrayInputStream(builder.toString().getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			return null;
		}
	}

	public void composeMessage(final ProcessLog processLog) {
		// A type whose string form is X gives the key processlog.X.
		final String code = new StringBuilder("processlog.").append(processLog.getLogType())
				.toString();
		final String param = processLog.getDetail();
		String detail = null;
		// A null detail is passed as an empty string so the message argument is still filled;
		// "unknown log type" is passed along as the default text.
		if (param == null) {
			detail = userLocaleMessageSource.getMessage(code, new String[] { "" },
					"unknown log type");
		} else {
			detail = userLocaleMessageSource.getMessage(code,
					new String[] { processLog.getDetail() }, "unknown log type");
		}
		processLog.setMessage(detail);
	}
}
