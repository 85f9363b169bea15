/*
 * FreeMarker method that prints a date compactly: only the time for a date that falls today,
 * otherwise the full date.
 */
package com.pelvirio.bpms.userweb;

import com.pelvirio.bpms.util.DateUtils;

import freemarker.ext.beans.DateModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class PrintDatetimeMethod implements TemplateMethodModelEx {
	FastDateFormat TODAY_FORMAT        = FastDateFormat.getInstance("HH:mm");
	FastDateFormat THISYEAR_FORMAT     = FastDateFormat.getInstance("MM-dd");
	FastDateFormat DEFAULT_FORMAT      = FastDateFormat.getInstance("yyyy-MM-dd");

	public Object exec(List arguments) throws TemplateModelException {
        // Any argument count other than one, or an argument that is not a date, prints an empty
        // string instead of failing the template.
        if ( arguments.size() != 1 ) {
           return "";
        }
        if ( arguments.get(0) instanceof DateModel == false || arguments.get(0) == null ){
    	   return "";
        }
        Date date = ((DateModel)arguments.get(0)).getAsDate();
        // A date that falls today prints in HH:mm form; a date on any other day prints as
        // yyyy-MM-dd.
        if ( DateUtils.isToday(date) ) {
           return TODAY_FORMAT.format(date);
        }
        return DEFAULT_FORMAT.format(date);
		}
}
