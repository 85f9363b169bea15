/*
 * Customizes the Struts FreeMarker setup: the configuration gets UTF-8 output and fixed date and
 * number formats, and every template model gets enums and statics entries.
 */
package com.pelvirio.bpms.userweb;

import com.opensymphony.xwork2.util.ValueStack;

import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.views.freemarker.FreemarkerManager;
import org.apache.struts2.views.freemarker.ScopesHashModel;
import org.apache.struts2.views.freemarker.StrutsBeanWrapper;

public class QbpmFreemarkerManager extends FreemarkerManager {

	@SuppressWarnings("deprecation")
	@Override
	protected Configuration createConfiguration(ServletContext ctx) throws TemplateException {
		Configuration conf = super.createConfiguration(ctx);
		conf.setSetting("output_encoding", "UTF-8");
		conf.setDateTimeFormat("yyyy-MM-dd HH:mm");
		// No grouping separators and up to 17 fraction digits, so 1234.5 prints as "1234.5" and 3
		// prints as "3".
		conf.setNumberFormat("0.#################");
		return conf;
	}

	@Override
	public ScopesHashModel buildTemplateModel(ValueStack stack, Object action, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, ObjectWrapper objectWrapper) {
		ScopesHashModel hash = super.buildTemplateModel(stack, action, servletContext, request, response, objectWrapper);

		// The cast requires the wrapper to be a StrutsBeanWrapper; these entries let templates
		// reach enum constants and static members by class name.
		hash.put("enums", ((StrutsBeanWrapper)objectWrapper).getEnumModels());
		hash.put("statics", ((StrutsBeanWrapper)objectWrapper).getStaticModels());

		return hash;
	}
}
