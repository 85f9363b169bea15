/*
 * Exports users as CSV: list loads every row as a string array, and convertCsv turns those rows
 * into CSV, so list must have filled userList before convertCsv runs.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.opensymphony.xwork2.Action;
import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.userweb.or.action.ListActionSupport;
import com.pelvirio.bpms.util.CsvBuilder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("uga-quserExportAction")
@Scope(value = "request")
public class QuserExportAction extends ListActionSupport {
	@Autowired
	private UgaQbpmContext ugaQbpmContext;
	
	private List<String[]> userList;
	
	@Override
	public String list() {
		userList = ugaQbpmContext.listForExport();
		
		return Action.SUCCESS;
	}
	
	/**
	 * Each array becomes one line with its elements as fields in order, so the row ["a","b"] with
	 * a comma delimiter yields the line a,b.
	 */
	@Override
    protected CsvBuilder convertCsv(char delimiter, boolean bNoLocale) {
		CsvBuilder cb = new CsvBuilder(delimiter);
		for (String[] user: userList) {
			for(String attribute: user) {
				cb.append(attribute);
			}
			cb.newLine();
		}
		return cb;
	}
}
