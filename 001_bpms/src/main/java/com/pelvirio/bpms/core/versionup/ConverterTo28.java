/*
 * Fills in a locale for each row of the quser table whose locale is null, using the locale that
 * LocaleInitializingService reports; rows that already have a locale keep it.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.service.LocaleInitializingService;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo28 implements Converter {
	private Logger log = LoggerFactory.getLogger(ConverterTo28.class);

	@Autowired
	private LocaleInitializingService localeInitializingService;
	
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public ConverterTo28() {
	}

	@Override
	@Transactional
	public void execute() {
		Locale locale = localeInitializingService.getLocale();
		
		// The value stored is Locale.toString(), so Locale.JAPAN would be written as "ja_JP".
		jdbcTemplate.update("update quser set locale=? where locale is null", locale.toString());
	}
}
