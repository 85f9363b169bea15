/*
 * Builds a compact hex status code from a revision number, the system id, four row counts and the
 * edition ordinal, and exposes it and Hibernate cache and query statistics as JMX attributes.
 * getCode serves a cached code and calls refreshCode only after checkInterval milliseconds have
 * passed since the last refresh. Both are synchronized, so concurrent JMX reads never build the
 * code twice at once. getDbStatistics reports only while Hibernate statistics are switched on
 * through setDbStatisticsEnabled.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.stat.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName="bean:name=com.pelvirio.bpms.core.service.SystemStatisticsService")
public class SystemStatisticsService implements MessageSourceAware {
	
	private static final Logger log = LoggerFactory.getLogger(SystemStatisticsService.class);
	
	@Autowired
	private MetadataService metadataService;
	
	@Autowired
	private QbpmConfiguration qbpmConfiguration;
	
	@Autowired
	private QuserDao quserDao;
	
	@Autowired
	private ProcessModelInfoDao processModelInfoDao;
	
	@Autowired
	private ProcessInstanceDao processInstanceDao;
	
	@Autowired
	private WorkitemDao workitemDao;
	
	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private HibernateEntityManagerFactory hibernateEntityManagerFactory;
	
	/**
	 * Time of the last refresh; starting at 0 means the first getCode call refreshes for any check
	 * interval smaller than the current epoch time.
	 */
	private long lastModified = 0L;
	
	/**
	 * With the default 0, getCode refreshes on every call unless two calls fall in the same
	 * millisecond.
	 */
	private long checkInterval = 0L;
	
	/**
	 * Empty until the first refresh, and stays empty-prefixed if the first collection step fails.
	 */
	private String code = "";
	
	/**
	 * Writes the same field as the autowired injection, so whichever runs last supplies the
	 * revision lookup.
	 */
	@Override
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
	@ManagedAttribute(description="code")
	public synchronized String getCode() {
		long now = System.currentTimeMillis();
		// The timestamp is taken before refreshing, so a slow refresh does not push the next
		// refresh later.
		if (lastModified + checkInterval < now) {
			refreshCode();
			this.lastModified = now;
		}
		return code;
	}
	
	/**
	 * Appends the parts in a fixed order and width: 8 hex digits of revision, the system id, 4
	 * digits for each of the user, process model, process instance and work item counts, then 1
	 * digit for the edition.
	 */
	private synchronized void refreshCode() {
		StringBuilder builder = new StringBuilder();
		try {
			builder.append(toHex(getRevision(), 8));
			builder.append(metadataService.getSystemId());
			builder.append(toHex(quserDao.queryCountAll().intValue(), 4));
			builder.append(toHex(processModelInfoDao.queryCountAll().intValue(), 4));
			builder.append(toHex(processInstanceDao.queryCountAll().intValue(), 4));
			builder.append(toHex(workitemDao.queryCountAll().intValue(), 4));
			builder.append(toHex(qbpmConfiguration.getEdition().ordinal(), 1));
		} catch (Exception e) {
			// A failing step is logged and the parts appended before it are still stored as the
			// code, so the string can be shorter than usual.
			log.info("Error occured while collect system statistics.", e);
		}
		this.code = builder.toString();
	}
	
	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}
	
	/**
	 * Used with matches(), so the whole message must be digits; "1234" gives 1234 while "r1234"
	 * gives 0.
	 */
	private static final Pattern PATTERN = Pattern.compile("([0-9]+)");
	
	/**
	 * Any lookup or parse failure, including a digit string too large for an int, yields 0 instead
	 * of an exception.
	 */
	private int getRevision() {
		try {
			Matcher matcher = PATTERN.matcher(messageSource.getMessage("qbpms.revision", null, Locale.ROOT));
			if (!matcher.matches()) {
				return 0;
			}
			String revision = matcher.group(1);
			return Integer.parseInt(revision);
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("error occurred while get version number", e);
			}
			return 0;
		}
	}
	
	/**
	 * Left-pads with zeros or keeps only the lowest digits to reach exactly length characters:
	 * toHex(300, 4) gives "012C", and toHex(70000, 4) gives "1170" from 11170.
	 */
	private static String toHex(int num, int length) {
		final String hex = new BigInteger(Integer.toString(num)).toString(16).toUpperCase();
		if (hex.length() > length) {
			return hex.substring(hex.length() - length);
		}
		length -= hex.length();
		StringBuilder builder = new StringBuilder();
		while (length-- > 0) {
			builder.append('0');
		}
		builder.append(hex);
		return builder.toString();
	}
	
	/**
	 * Returns an empty array while statistics are disabled; otherwise three lines for the
	 * second-level cache, the query cache and the slowest query, each also logged at info level.
	 */
	@ManagedAttribute(description="dbStatistics")
	public String[] getDbStatistics() {
		Statistics stats = hibernateEntityManagerFactory.getSessionFactory().getStatistics();
		if (!stats.isStatisticsEnabled())
			return new String[0];
		
		StringBuilder builder = new StringBuilder();
		List<String> strings = Lists.newArrayList();
		
		builder.append("SecondLevelCache hit=");
		builder.append(stats.getSecondLevelCacheHitCount());
		builder.append(" miss=");
		builder.append(stats.getSecondLevelCacheMissCount());
		if (log.isInfoEnabled())
			log.info(builder.toString());
		strings.add(builder.toString());
		
		builder = new StringBuilder();
		builder.append("QueryCache hit=");
		builder.append(stats.getQueryCacheHitCount());
		builder.append(" miss=");
		builder.append(stats.getQueryCacheMissCount());
		if (log.isInfoEnabled())
			log.info(builder.toString());
		strings.add(builder.toString());
		
		builder = new StringBuilder();
		builder.append("Query execution=");
		builder.append(stats.getQueryExecutionCount());
		builder.append(" slowest=\"");
		builder.append(stats.getQueryExecutionMaxTimeQueryString());
		builder.append("\" time=");
		builder.append(stats.getQueryExecutionMaxTime());
		if (log.isInfoEnabled())
			log.info(builder.toString());
		strings.add(builder.toString());
		
		return Iterables.toArray(strings, String.class);
	}
	
	/**
	 * Switches collection on the shared session factory, which controls what getDbStatistics can
	 * report.
	 */
	public void setDbStatisticsEnabled(boolean enabled) {
		hibernateEntityManagerFactory.getSessionFactory().getStatistics().setStatisticsEnabled(enabled);
	}
	
}
