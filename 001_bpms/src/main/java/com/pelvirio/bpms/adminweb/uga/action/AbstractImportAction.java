/*
 * Base Struts action for bulk import: it fills an entry model either by parsing pasted CSV text or
 * by fetching entries from Google Apps, and it leaves the conversion itself to subclasses through
 * parseCsv and retrieveGoogleEntries. confirm() picks the source from the type parameter, runs it,
 * and returns INPUT whenever a field error was added along the way. The Google path either checks
 * the client-login form fields or needs an OAuth access token. That token is read from a request
 * attribute, so setServletRequest must have run first. The configured Google Apps domain is
 * reloaded from system metadata at the start of each request method.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.google.gdata.util.common.base.StringUtil;
import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.core.service.QgroupService;
import com.pelvirio.bpms.web.ActionSupport;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.oauth.consumer.OAuthConsumerToken;
import org.springframework.stereotype.Component;

/**
 * ユーザ・グループ 登録の共通部分 Action
 * 
 * <p>
 * Google Apps からのデータ登録についてはアクセストークンを用いる方法と一時的に必要な情報をフォームから送信する方法とがあり同じ機能を実現するコードが入り乱れていますので注意が必要です。
 * 
 */
@Component("uga-qgroupImportAction")
@Scope("request")
public abstract class AbstractImportAction extends ActionSupport implements
		ServletRequestAware {

	/**
	 * Injected by Struts through ServletRequestAware; getOAuthConsumerToken reads its attributes,
	 * so it must be set before doGoogle runs.
	 */
	private HttpServletRequest request;

	@Autowired
	UgaQbpmContext ugaQbpmContext;

	@Autowired
	private MetadataService metadataService;

	@Autowired
	private QgroupService qgroupService;

	/**
	 * Defaults to an empty string so the equals and startsWith checks in confirm work when no type
	 * parameter is sent; such a request then just returns INPUT.
	 */
	private String type = "";

	// CSV関連
	private String csvText;

	// Google関連
	private String email;
	private String password;
	/**
	 * The only setter is the no-argument setDomain(), so this always holds the configured system
	 * value and never a submitted one.
	 */
	private String domain;

	// ------------------------------------------------------------------------
	// Features
	// ------------------------------------------------------------------------
	public String input() {
		// Google Apps ドメインの読み込み
		setDomain();
		return INPUT;
	}

	/**
	 * 単一のフォームを持たないため、type パラメータによって CSV と Google の処理を切り替え
	 */
	public String confirm() {
		// Loaded before dispatch so that client-login validation and retrieveGoogleEntries both
		// see the configured domain.
		setDomain();
		// "csv" must match exactly, but any type starting with "google" goes to doGoogle; there,
		// only "googleClientLogin" skips the token requirement.
		if (type.equals("csv")) {
			doCsv();
		} else if (type.startsWith("google")) {
			doGoogle();
		} else {
			// An unknown type goes back to the form without adding any error.
			return INPUT;
		}
		// hasErrors also counts errors that subclasses add, such as an empty entry list, so any of
		// them blocks SUCCESS.
		return hasErrors() ? INPUT : SUCCESS;
	}

	/**
	 * Implementations fill the entry model from getCsvText(); a ParseException offset is taken as
	 * a zero-based line index.
	 */
	abstract void parseCsv() throws ParseException;

	/**
	 * 入力されたデータをエントリのリストに変換
	 */
	public void doCsv() {
		// 入力必須
		if (StringUtil.isEmpty(csvText)) {
			addFieldError("csvText", getText("validation.required"));
			// Returning here means parseCsv never sees blank input.
			return;
		}

		// データをエントリのリストに変換
		try {
			parseCsv();
		} catch (ParseException e) {
			addFieldError("csvText", getText(
					"validation.text.linenumber", "", Integer.toString(e.getErrorOffset() + 1)
					) + e.getMessage());
		}
	}

	/**
	 * Google からのエントリの入力チェック。
	 */
	public void validateGoogleClientLoginParameters() {
		// 入力必須
		if (StringUtil.isEmpty(email)) {
			// The three checks are independent, so one submit reports every missing field at once.
			addFieldError("email", getText("validation.required"));
		}
		if (StringUtil.isEmpty(password)) {
			addFieldError("password", getText("validation.required"));
		}
		if (StringUtil.isEmpty(domain)) {
			addFieldError("domain", getText("validation.required"));
		}

	}

	/**
	 * Google Apps Provisioning API からエントリのリストを取得。
	 */
	public abstract void retrieveGoogleEntries(OAuthConsumerToken token)
			throws Exception;

	/**
	 * Google Apps Provisioning API を呼び出し、エントリのリストを取得
	 */
	public void doGoogle() {

		// The token is looked up even for client login and is passed on unchanged, so a token
		// present in the request still reaches retrieveGoogleEntries on that path.
		OAuthConsumerToken token = getOAuthConsumerToken();
		if (type.equals("googleClientLogin")) {
			validateGoogleClientLoginParameters();
			// ここでエラーの場合は、同じページに戻って終了
			if (hasFieldErrors()) {
				// Returns before any call to Google when a required field is missing.
				return;
			}
		} else {
			// ここでトークンがnullの場合は、同じページに戻って終了
			if (token == null) {
				// The error is keyed by the type value, so the page shows it next to the matching
				// import option.
				addFieldError(type, getText("message.uga.google.authentication.fail"));
				return;
			}
		}
		// Google Apps Provisioning APIからのエントリ読み込み
		try {
			retrieveGoogleEntries(token);

		} catch (Exception e) {
			// Every failure from retrieval, not just an authentication one, is reported with the
			// same authentication-failure message.
			addFieldError(type,
					getText("message.uga.google.authentication.fail"));
		}
	}

	// ------------------------------------------------------------------------
	// Utilities
	// ------------------------------------------------------------------------
	/**
	 * GoogleAppsローカルパートの入力用、自動補完
	 */
	public void setDomain() {
		// Has no argument, so it cannot act as a form setter; it always copies the configured
		// domain.
		this.domain = metadataService
				.getSystemMetadataString("google_apps_domain");
	}

	/**
	 * システム設定の Google Apps ドメインを取得
	 */
	public String getGoogleAppsDomain() {
		// Reads the same metadata key as setDomain, fresh on each call.
		return metadataService.getSystemMetadataString("google_apps_domain");
	}

	/**
	 * システム設定の OAuth コンシューマシークレットを取得
	 */
	public String getOAuthConsumerSecret() {
		return metadataService
				.getSystemMetadataString("google_apps_oauth_consumer_secret");
	}

	/**
	 * リクエスト属性から Google Apps 用の OAuth アクセストークンを取得
	 */
	public OAuthConsumerToken getOAuthConsumerToken() {
		// The attribute is expected to be a List of tokens; the cast is unchecked.
		@SuppressWarnings("unchecked")
		List<OAuthConsumerToken> tokens = (List<OAuthConsumerToken>) request
				.getAttribute("OAUTH_ACCESS_TOKENS");

		if (tokens != null) {
			for (OAuthConsumerToken token : tokens) {
				// Returns the first token whose resource ID is the Google Apps feeds URL; if the
				// attribute is absent or no token matches, the method returns null.
				if (token.getResourceId().equals("https://apps-apis.google.com/a/feeds/")) {
					return token;
				}
			}
		}
		return null;
	}

	public abstract AbstractEntryModel getEntryModel();

	// ------------------------------------------------------------------------
	// Beans
	// ------------------------------------------------------------------------

	public void setCsvText(String csvText) {
		this.csvText = csvText;
	}

	public String getCsvText() {
		return csvText;
	}

	
	/**
	 * Present to satisfy the ScopedModelDriven contract of subclasses; no key is stored, so this
	 * always returns null.
	 */
	public String getScopeKey() {
		return null;
	}

	
	public void setScopeKey(String key) {
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getType() {
		return type;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Holds the entries read from CSV or Google between the confirm and update steps.
	 */
	public static abstract class AbstractEntryModel<E> {
		private List<E> entries;

		public void clean() {
			// After clean, getEntries returns null until new entries are set.
			entries = null;
		}

		public List<E> getEntries() {
			return entries;
		}

		public void setEntries(List<E> entries) {
			this.entries = entries;
		}

	}

}
