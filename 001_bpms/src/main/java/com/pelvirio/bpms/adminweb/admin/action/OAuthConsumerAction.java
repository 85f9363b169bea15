/*
 * Admin page that lists, adds and deletes OAuth consumers through DatabaseConsumerDetailsService.
 * list and delete skip validation. input and add run the required-string validators declared on
 * the four setters, so a blank name, key, secret or secret type sends the form back before add()
 * runs. Exceptions from the service during add become field errors with the INPUT result.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.pelvirio.bpms.oauth.DatabaseConsumerDetailsService;
import com.pelvirio.bpms.oauth.StoredConsumerDetails;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

@Component("admin-oAuthConsumerAction")
@Scope("request")
public class OAuthConsumerAction extends ActionSupport {

	@Autowired
	private DatabaseConsumerDetailsService databaseConsumerDetailsService;

	private List<StoredConsumerDetails> consumers;
	private String name;
	private String consumerKey;
	private String consumerSecret;
	/**
	 * Defaults to the first and only offered type, shared. The initializer can call
	 * getTypeOfSecrets during construction because that method reads no fields.
	 */
	private String typeOfSecret = getTypeOfSecrets()[0];

	@SkipValidation
	public String list() {
		consumers = databaseConsumerDetailsService.findAll();
		return SUCCESS;
	}

	@SkipValidation
	public String delete() {
		StoredConsumerDetails consumer = databaseConsumerDetailsService.delete(consumerKey);
		// The message argument is the name of the consumer that the service returns as deleted.
		// The empty string is the default text if the key has no message.
		addMessage(getText("message.admin.OAuthConsumer.delete", "", consumer.getConsumerName()));
		return SUCCESS;
	}
	
	public String input() {
		return INPUT;
	}

	public String add() {
		try {
			StoredConsumerDetails consumer 
				= databaseConsumerDetailsService
					.add(name, consumerKey, consumerSecret, typeOfSecret);
			addMessage(getText("message.admin.OAuthConsumer.add", "", consumer.getConsumerName()));
			return SUCCESS;
		} catch (DuplicateKeyException e) {
			addFieldError("consumerKey",
					getText("message.admin.OAuthConsumer.add.duplicate"));
			return INPUT;
		} catch (IllegalArgumentException e) {
			addFieldError("consumerSecret",
					getText("message.admin.OAuthConsumer.add.consumerSecret.illegal"));
			return INPUT;
		}
	}

	public String[] getTypeOfSecrets() {
		// Builds a new array on each call, with shared as its only entry.
		return new String[] { "shared" };
	}

	public List<StoredConsumerDetails> getConsumers() {
		return consumers;
	}

	public String getName() {
		return name;
	}

	@RequiredStringValidator(key = "validation.required", message = "")
	public void setName(String name) {
		this.name = name;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	@RequiredStringValidator(key = "validation.required", message = "")
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	@RequiredStringValidator(key = "validation.required", message = "")
	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getTypeOfSecret() {
		return typeOfSecret;
	}

	@RequiredStringValidator(key = "validation.required", message = "")
	public void setTypeOfSecret(String typeOfSecret) {
		this.typeOfSecret = typeOfSecret;
	}

}
