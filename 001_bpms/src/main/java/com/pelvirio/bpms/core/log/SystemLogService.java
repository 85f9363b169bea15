/*
 * Counts and exports system logs between two dates through SystemLogDao, in the same way as the
 * process log export but with six columns. createCsvFile first sets each log's message with
 * composeMessage, then writes a header row and one row per log through CsvBuilder. The finished
 * text is returned as a UTF-8 byte stream.
 */
package com.pelvirio.bpms.core.log;

import com.pelvirio.bpms.core.dao.SystemLogDao;
import com.pelvirio.bpms.core.model.SystemLog;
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
public class SystemLogService {

	@Autowired
	private SystemLogDao systemLogDao;

	@Autowired
	private UserLocaleMessageSource userLocaleMessageSource;

	public int count(final Date fromDate, final Date toDate) {
		// The DAO count is narrowed to int by the cast.
		return (int) systemLogDao.queryCountByDateRange(fromDate, toDate);
	}

	public InputStream createCsvFile(final Date fromDate, final Date toDate) {
		final List<SystemLog> logs = systemLogDao.findByDateRange(fromDate, toDate);

		// The six header cells must match the order of the row cells appended below.
		final CsvBuilder builder = new CsvBuilder();
		builder.append("ID");
		builder.append("Time");
		builder.append("Type");
		builder.append("Detail");
		builder.append("User ID");
		builder.append("User Name");
		builder.newLine();
		for (final SystemLog log : logs) {
			// Sets the message that getMessage reads two lines later.
			composeMessage(log);
			builder.append(log.getId());
			builder.append(log.getDatetime());
			// A log with a null type cannot be written here.
			builder.append(log.getLogType().toString());
			builder.append(log.getMessage());
			builder.append(log.getQuserId());
			builder.append(log.getQuserName());
			builder.newLine();
		}
		try {
			// UTF-8 is always available on Java platforms, so the null return is not reached in
			// practice.
			return new ByteArrayInputStream(builder.toString().getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			return null;
		}
	}

	public void composeMessage(final SystemLog systemLog) {
		// The key is systemlog. followed by the type's string form, so type X reads message
		// systemlog.X.
		final String code = new StringBuilder("systemlog.").append(systemLog.getLogType())
				.toString();
		final String param = systemLog.getDetail();
		String detail = null;
		// An empty string replaces a null detail as the message argument; "unknown log type" is
		// passed as the default text.
		if (param == null) {
			detail = userLocaleMessageSource.getMessage(code, new String[] { "" },
					"unknown log type");
		} else {
			detail = userLocaleMessageSource.getMessage(code,
					new String[] { systemLog.getDetail() }, "unknown log type");
		}
		systemLog.setMessage(detail);
	}

}
