/*
 * Supplies SAML metadata to OpenSAML's reloading provider by rendering a FreeMarker template
 * instead of reading a file or URL. fetchMetadata renders through buildMetadataXml. That method
 * loads the template named by templateName from the Configuration captured in afterPropertiesSet
 * and fills it with the map from buildArguments, a hook that subclasses override.
 * afterPropertiesSet must run before any fetch, because configuration stays null until then. It
 * stops bean creation if freeMarkerConfig was never set.
 */
package com.pelvirio.bpms.identity.saml;

import com.google.inject.internal.Maps;
import com.pelvirio.bpms.core.QbpmConfiguration;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfig;

/**
 * 模板プロバイダ
 * 
 */
public abstract class AbstractFreemarkerTemplateMetadataProvider extends
		AbstractReloadingMetadataProvider implements InitializingBean {

	@Autowired
	private QbpmConfiguration qbpmConfiguration;

	private FreeMarkerConfig freeMarkerConfig;
	private String templateName;
	private Configuration configuration;

	/**
	 * The rendered XML is encoded as UTF-8 bytes, and a null render result is passed on as null.
	 * Template and I/O failures are both wrapped in MetadataProviderException, so the reloading
	 * base class sees a single exception type.
	 */
	protected byte[] fetchMetadata() throws MetadataProviderException {
		try {
			String metadata = buildMetadataXml();
			if (metadata == null) {
				return null;
			}

			return metadata.getBytes("UTF-8");
		} catch (TemplateException te) {
			throw new MetadataProviderException(te);
		} catch (IOException ioe) {
			throw new MetadataProviderException(ioe);
		}
	}

	/**
	 * テンプレートを処理する
	 * @throws IOException
	 * @throws TemplateException 
	 * 
	 */
	private String buildMetadataXml() throws TemplateException, IOException {
		StringWriter writer = new StringWriter();
		// The template is looked up again on every fetch by name. A name the configuration cannot
		// find raises an IOException, which fetchMetadata wraps.
		Template template = configuration.getTemplate(getTemplateName());
		Map<String, Object> arguments = buildArguments();
		template.process(arguments, writer);
		return writer.toString();
	}

	/**
	 * 
	 * FreeMarker に渡す値
	 * 
	 */
	protected Map<String, Object> buildArguments() {
		// By default the template gets an empty, mutable map. Subclasses replace it with their own
		// values.
		return Maps.newHashMap();
	}

	public void afterPropertiesSet() throws Exception {
		if (getFreeMarkerConfig() == null) {
			throw new FatalBeanException("Property [freeMarkerConfig] of ["
					+ getClass().getName() + "] is required.");
		}

		// Only the FreeMarker Configuration is kept. buildMetadataXml reads it, so fetching before
		// this method has run fails on a null configuration.
		configuration = getFreeMarkerConfig().getConfiguration();
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setFreeMarkerConfig(FreeMarkerConfig freeMarkerConfig) {
		this.freeMarkerConfig = freeMarkerConfig;
	}

	public FreeMarkerConfig getFreeMarkerConfig() {
		return freeMarkerConfig;
	}
}
