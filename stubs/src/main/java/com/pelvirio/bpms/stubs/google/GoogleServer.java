/*
 * Answers one Google Apps domain's sign-in, provisioning, calendar and upload calls over HTTP,
 * with users and groups parsed from "user:" and "group:" arguments in the constructor. handle
 * routes each request by path. ClientLogin tokens go into clientLogins, OAuth 1.0a token issue and
 * checks are handed to OAuth1Provider, and OpenID assertions are signed with a key made for each
 * instance and checked back through check_authentication against usedNonces. The provisioning,
 * calendar and upload paths first call signedInUser, which accepts either a ClientLogin token or
 * an OAuth access token whose scope path prefixes the request path. Events and documents are kept
 * only in memory lists, and their 1-based positions are the ids that show looks up.
 */
package com.pelvirio.bpms.stubs.google;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelvirio.bpms.stubs.http.OAuth1Provider;
import com.pelvirio.bpms.stubs.http.StandInHttp;
import com.pelvirio.bpms.stubs.http.StandInHttp.Request;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for Google's services to one Google Apps domain: only the calls this project makes,
 * written from its callers (001_bpms google.AppsForYourDomainClient, GoogleCalendarService and
 * GoogleDocsService through the gdata client, and the Google OAuth consumer and the Google Apps
 * OpenID log-in of applicationContext-security.xml).
 * Usage: GoogleServer PORT DOMAIN CONSUMER_SECRET user:LOGIN:PASSWORD:GIVEN:FAMILY[:admin]... group:ID:NAME:MEMBERS[:OWNERS]...
 * (MEMBERS and OWNERS: logins separated by commas; a group's id is ID@DOMAIN, a user's e-mail LOGIN@DOMAIN).
 * One base URL (http://127.0.0.1:PORT) answers what the app reaches through the system properties
 * qbpms.google.{login,apps,calendar,docs}.url:
 * <ul>
 * <li>/accounts/ClientLogin: a user's e-mail and password give a token; else 403 Error=BadAuthentication.</li>
 * <li>/accounts/OAuthGetRequestToken, OAuthAuthorizeToken (a page where a user of the domain signs
 * in and grants access), OAuthGetAccessToken: OAuth 1.0a for the consumer key DOMAIN and
 * CONSUMER_SECRET; the scope parameter names the feeds a token opens.</li>
 * <li>/accounts/o8/site-xrds?hd=DOMAIN, /accounts/o8/ud, /accounts/o8/id?id=LOGIN: an OpenID 2.0
 * provider (discovery, a sign-in page, positive assertions with the e-mail by attribute exchange,
 * checked by check_authentication; it makes no associations).</li>
 * <li>/a/feeds/DOMAIN/user/2.0 and /a/feeds/group/2.0/DOMAIN/ (all groups, ?member=LOGIN, and
 * GROUP/owner/EMAIL): the provisioning feeds, for an administrator's ClientLogin token or an OAuth
 * token with their scope.</li>
 * <li>/calendar/feeds/default/private/full: adds an event to the token user's calendar;
 * /calendar/event?eid=N shows it.</li>
 * <li>/feeds/default/private/full: takes an upload (entry and media), a CSV becoming a spreadsheet
 * unless convert=false; /docs/document?id=N shows it.</li>
 * </ul>
 */
public class GoogleServer implements StandInHttp.Handler {
	private static final String AX = "http://openid.net/srv/ax/1.0";
	private static final String OPENID = "http://specs.openid.net/auth/2.0";
	private static final String ASSOC_HANDLE = "stand-in-private";
	private static final Map<String, String> AX_TYPES = new LinkedHashMap<String, String>();
	static {
		AX_TYPES.put("http://axschema.org/contact/email", "email");
		AX_TYPES.put("http://axschema.org/namePerson/first", "given");
		AX_TYPES.put("http://axschema.org/namePerson/last", "family");
	}

	private static class User {
		String login;
		String password;
		String given;
		String family;
		boolean admin;
	}

	private static class Group {
		String id;
		String name;
		Set<String> members = new LinkedHashSet<String>();
		Set<String> owners = new LinkedHashSet<String>();
	}

	private final String domain;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final OAuth1Provider oauth;
	private final Map<String, String> clientLogins = new ConcurrentHashMap<String, String>();
	private final Set<String> usedNonces = Collections.synchronizedSet(new HashSet<String>());
	private final byte[] openIdKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
	private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, Object>> documents = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	public GoogleServer(String domain, String consumerSecret, List<String> accounts) {
		this.domain = domain;
		oauth = new OAuth1Provider(Collections.singletonMap(domain, consumerSecret));
		for (String account : accounts) {
			String[] f = account.split(":", -1);
			if (f[0].equals("user")) {
				User user = new User();
				user.login = f[1];
				user.password = f[2];
				user.given = f[3];
				user.family = f[4];
				user.admin = f.length > 5 && f[5].equals("admin");
				users.put(user.login, user);
			} else if (f[0].equals("group")) {
				Group group = new Group();
				group.id = f[1] + "@" + domain;
				group.name = f[2];
				group.members.addAll(Arrays.asList(f[3].split(",")));
				if (f.length > 4) {
					group.owners.addAll(Arrays.asList(f[4].split(",")));
				}
				groups.put(group.id, group);
			} else {
				throw new IllegalArgumentException("neither user: nor group: " + account);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: GoogleServer PORT DOMAIN CONSUMER_SECRET user:LOGIN:PASSWORD:GIVEN:FAMILY[:admin]... group:ID:NAME:MEMBERS[:OWNERS]...");
			return;
		}
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Arrays.asList(args).subList(3, args.length));
		System.out.println("Google stand-in for " + args[1] + " listening on " + server.getAddress());
	}

	/** Starts the stand-in on the loopback address and port (0: any free port). */
	public static HttpServer start(int port, String domain, String consumerSecret, List<String> accounts) throws Exception {
		return StandInHttp.start(port, new GoogleServer(domain, consumerSecret, accounts));
	}

	@Override
	public void handle(Request r) throws Exception {
		String p = r.path;
		if (p.equals("/accounts/ClientLogin")) {
			clientLogin(r);
		} else if (p.equals("/accounts/OAuthGetRequestToken")) {
			oauth.requestToken(r);
		} else if (p.equals("/accounts/OAuthAuthorizeToken")) {
			authorizeToken(r);
		} else if (p.equals("/accounts/OAuthGetAccessToken")) {
			oauth.accessToken(r);
		} else if (p.equals("/accounts/o8/site-xrds") && domain.equals(r.param("hd"))) {
			xrds(r, "http://specs.openid.net/auth/2.0/server");
		} else if (p.equals("/accounts/o8/id") && users.containsKey(r.param("id"))) {
			xrds(r, "http://specs.openid.net/auth/2.0/signon");
		} else if (p.equals("/accounts/o8/ud")) {
			openId(r);
		} else if (p.startsWith("/a/feeds/")) {
			provisioning(r);
		} else if (p.equals("/calendar/feeds/default/private/full") && r.method.equals("POST")) {
			addEvent(r);
		} else if (p.equals("/feeds/default/private/full") && r.method.equals("POST")) {
			upload(r);
		} else if (p.equals("/calendar/event") || p.equals("/docs/document")) {
			show(r);
		} else {
			StandInHttp.page(r.exchange, 404, "Not Found", "<p>" + StandInHttp.escape(p) + "</p>");
		}
	}

	private void clientLogin(Request r) throws Exception {
		User user = user(r.param("Email"), r.param("Passwd"));
		if (user == null) {
			StandInHttp.send(r.exchange, 403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		String token = UUID.randomUUID().toString();
		clientLogins.put(token, user.login);
		// Real ClientLogin answers with three different values for SID, LSID and Auth. This one
		// gives the same token for all three, and only the Auth value, sent back as "GoogleLogin
		// auth=", is looked up later.
		StandInHttp.send(r.exchange, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
		System.out.println("ClientLogin " + user.login + " for " + r.param("service"));
	}

	/** The user of the domain with that e-mail and password, or null. */
	private User user(String email, String password) {
		User user = email != null && email.endsWith("@" + domain) ? users.get(email.substring(0, email.length() - domain.length() - 1)) : null;
		return user != null && user.password.equals(password) ? user : null;
	}

	/** The sign-in page, for OAuth approval and for OpenID: the form's fields, then e-mail and password. */
	private void signIn(Request r, String action, Map<String, String> hidden, String what, String error) throws Exception {
		StringBuilder html = new StringBuilder();
		if (error != null) {
			html.append("<p class=\"error\">").append(StandInHttp.escape(error)).append("</p>");
		}
		html.append("<p>").append(StandInHttp.escape(what)).append("</p><form method=\"post\" action=\"").append(r.base()).append(action).append("\">");
		for (Map.Entry<String, String> e : hidden.entrySet()) {
			html.append("<input type=\"hidden\" name=\"").append(StandInHttp.escape(e.getKey())).append("\" value=\"")
					.append(StandInHttp.escape(e.getValue())).append("\">");
		}
		html.append("<p>E-mail <input type=\"text\" name=\"Email\"></p><p>Password <input type=\"password\" name=\"Passwd\"></p>")
				.append("<p><input type=\"submit\" name=\"allow\" value=\"Sign in\"> <input type=\"submit\" name=\"cancel\" value=\"Cancel\"></p></form>");
		StandInHttp.page(r.exchange, 200, "Google Accounts", html.toString());
	}

	private void authorizeToken(Request r) throws Exception {
		OAuth1Provider.Token token = oauth.requestTokenOf(r.param("oauth_token"));
		if (token == null) {
			StandInHttp.page(r.exchange, 400, "Google Accounts", "<p>The page you requested is invalid.</p>");
			return;
		}
		String what = "An application of " + domain + " asks for access to " + token.scope;
		Map<String, String> hidden = Collections.singletonMap("oauth_token", token.value);
		if (!r.method.equals("POST")) {
			signIn(r, "/accounts/OAuthAuthorizeToken", hidden, what, null);
			return;
		}
		User user = user(r.param("Email"), r.param("Passwd"));
		if (user == null) {
			signIn(r, "/accounts/OAuthAuthorizeToken", hidden, what, "The e-mail or password is wrong.");
			return;
		}
		String callback = oauth.approve(token, user.login);
		System.out.println("OAuth access to " + token.scope + " granted by " + user.login);
		if (callback == null) {
			StandInHttp.page(r.exchange, 200, "Google Accounts", "<p>Verifier: " + StandInHttp.escape(token.verifier) + "</p>");
		} else {
			StandInHttp.redirect(r.exchange, callback);
		}
	}

	private void xrds(Request r, String type) throws Exception {
		StandInHttp.send(r.exchange, 200, "application/xrds+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xrds:XRDS xmlns:xrds=\"xri://$xrds\" xmlns=\"xri://$xrd*($v*2.0)\"><XRD><Service priority=\"0\"><Type>" + type
				+ "</Type><Type>" + AX + "</Type><URI>" + r.base() + "/accounts/o8/ud</URI></Service></XRD></xrds:XRDS>");
	}

	private void openId(Request r) throws Exception {
		String mode = r.param("openid.mode");
		if ("associate".equals(mode)) {
			StandInHttp.send(r.exchange, 400, "text/plain", "ns:" + OPENID + "\nerror:associations are not made here\nerror_code:unsupported-type\n");
		} else if ("check_authentication".equals(mode)) {
			boolean valid = ASSOC_HANDLE.equals(r.param("openid.assoc_handle")) && sign(r.params).equals(r.param("openid.sig"))
					&& usedNonces.add(r.param("openid.response_nonce"));
			StandInHttp.send(r.exchange, 200, "text/plain", "ns:" + OPENID + "\nis_valid:" + valid + "\n");
		} else if ("checkid_setup".equals(mode)) {
			Map<String, String> request = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
				if (e.getKey().startsWith("openid.")) {
					request.put(e.getKey(), e.getValue().get(0));
				}
			}
			String returnTo = request.get("openid.return_to");
			String what = "Sign in to " + request.get("openid.realm") + " with your " + domain + " account";
			if (r.param("cancel") != null) {
				StandInHttp.redirect(r.exchange, returnTo + (returnTo.indexOf('?') < 0 ? '?' : '&') + "openid.ns="
						+ StandInHttp.urlEncode(OPENID) + "&openid.mode=cancel");
			} else if (r.param("Email") == null) {
				signIn(r, "/accounts/o8/ud", request, what, null);
			} else {
				User user = user(r.param("Email"), r.param("Passwd"));
				if (user == null) {
					signIn(r, "/accounts/o8/ud", request, what, "The e-mail or password is wrong.");
				} else {
					StandInHttp.redirect(r.exchange, positiveAssertion(r, request, user));
				}
			}
		} else {
			StandInHttp.send(r.exchange, 400, "text/plain", "ns:" + OPENID + "\nerror:unknown mode " + mode + "\n");
		}
	}

	/** The return_to URL with a signed id_res for the user, and the attributes asked for by attribute exchange. */
	private String positiveAssertion(Request r, Map<String, String> request, User user) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String claimedId = r.base() + "/accounts/o8/id?id=" + user.login;
		Map<String, List<String>> answer = new LinkedHashMap<String, List<String>>();
		put(answer, "openid.ns", OPENID);
		put(answer, "openid.mode", "id_res");
		put(answer, "openid.op_endpoint", r.base() + "/accounts/o8/ud");
		put(answer, "openid.claimed_id", claimedId);
		put(answer, "openid.identity", claimedId);
		put(answer, "openid.return_to", request.get("openid.return_to"));
		put(answer, "openid.response_nonce", format.format(new Date()) + UUID.randomUUID().toString().substring(0, 8));
		put(answer, "openid.assoc_handle", ASSOC_HANDLE);
		StringBuilder signed = new StringBuilder("op_endpoint,claimed_id,identity,return_to,response_nonce,assoc_handle");
		for (Map.Entry<String, String> ns : request.entrySet()) {
			if (ns.getKey().startsWith("openid.ns.") && ns.getValue().equals(AX)) {
				String alias = ns.getKey().substring(10);
				put(answer, "openid.ns." + alias, AX);
				put(answer, "openid." + alias + ".mode", "fetch_response");
				signed.append(",ns.").append(alias).append(",").append(alias).append(".mode");
				for (Map.Entry<String, String> type : request.entrySet()) {
					String name = type.getKey().startsWith("openid." + alias + ".type.") ? type.getKey().substring(alias.length() + 13) : null;
					String field = AX_TYPES.get(type.getValue());
					if (name != null && field != null) {
						String value = field.equals("email") ? user.login + "@" + domain : field.equals("given") ? user.given : user.family;
						put(answer, "openid." + alias + ".type." + name, type.getValue());
						put(answer, "openid." + alias + ".value." + name, value);
						signed.append(",").append(alias).append(".type.").append(name).append(",").append(alias).append(".value.").append(name);
					}
				}
			}
		}
		put(answer, "openid.signed", signed.toString());
		put(answer, "openid.sig", sign(answer));
		StringBuilder url = new StringBuilder(request.get("openid.return_to"));
		char separator = url.indexOf("?") < 0 ? '?' : '&';
		for (Map.Entry<String, List<String>> e : answer.entrySet()) {
			url.append(separator).append(StandInHttp.urlEncode(e.getKey())).append('=').append(StandInHttp.urlEncode(e.getValue().get(0)));
			separator = '&';
		}
		System.out.println("OpenID sign-in of " + user.login + " for " + request.get("openid.return_to"));
		return url.toString();
	}

	private static void put(Map<String, List<String>> map, String name, String value) {
		map.put(name, Collections.singletonList(value));
	}

	/** HMAC-SHA256 of the fields openid.signed names, in key-value form, with this provider's private key. */
	private String sign(Map<String, List<String>> fields) throws Exception {
		StringBuilder kv = new StringBuilder();
		List<String> signed = fields.get("openid.signed");
		for (String name : signed == null ? new String[0] : signed.get(0).split(",")) {
			List<String> value = fields.get("openid." + name);
			kv.append(name).append(':').append(value == null ? "" : value.get(0)).append('\n');
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(openIdKey, "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(kv.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The login of the request's user: an administrator's ClientLogin token, or an OAuth access
	 * token whose scope covers the request's path; null otherwise.
	 */
	private String signedInUser(Request r, boolean administrator) throws Exception {
		String authorization = r.header("Authorization");
		if (authorization != null && authorization.startsWith("GoogleLogin auth=")) {
			String login = clientLogins.get(authorization.substring(17));
			return login != null && (!administrator || users.get(login).admin) ? login : null;
		}
		OAuth1Provider.Token token = OAuth1Provider.isSigned(r) ? oauth.accessTokenOf(r) : null;
		if (token != null && token.scope != null) {
			for (String scope : token.scope.split(" ")) {
				if (r.path.startsWith(new URL(scope).getPath())) {
					return token.user;
				}
			}
		}
		return null;
	}

	private static void unauthorized(Request r) throws Exception {
		r.exchange.getResponseHeaders().set("WWW-Authenticate", "GoogleLogin realm=\"" + r.base() + "/accounts/ClientLogin\"");
		StandInHttp.send(r.exchange, 401, "text/html", "<HTML><BODY>Token invalid</BODY></HTML>");
	}

	private void provisioning(Request r) throws Exception {
		if (signedInUser(r, true) == null) {
			unauthorized(r);
			return;
		}
		String groupBase = "/a/feeds/group/2.0/" + domain + "/";
		StringBuilder feed = new StringBuilder();
		if (r.path.equals("/a/feeds/" + domain + "/user/2.0")) {
			for (User user : users.values()) {
				// Every user is reported as not suspended with a quota of 25600, both fixed here,
				// whereas the real feed reports each account's own suspension state and quota.
				feed.append(entry(r.url() + "/" + user.login, user.login, "<apps:login userName=\"" + StandInHttp.escape(user.login)
						+ "\" suspended=\"false\" admin=\"" + user.admin + "\"/><apps:name familyName=\"" + StandInHttp.escape(user.family)
						+ "\" givenName=\"" + StandInHttp.escape(user.given) + "\"/><apps:quota limit=\"25600\"/>"));
			}
		} else if (r.path.equals(groupBase)) {
			String member = r.param("member");
			for (Group group : groups.values()) {
				if (member == null || group.members.contains(member)) {
					// Each group gets an empty description and the Member e-mail permission
					// whatever was configured, where the real feed returns the group's own
					// settings.
					feed.append(entry(r.url() + group.id, group.name, property("groupId", group.id) + property("groupName", group.name)
							+ property("description", "") + property("emailPermission", "Member")));
				}
			}
		} else if (r.path.startsWith(groupBase) && r.path.contains("/owner/")) {
			String[] f = URLDecoder.decode(r.path.substring(groupBase.length()), "UTF-8").split("/owner/");
			Group group = groups.get(f[0]);
			String owner = f[1].endsWith("@" + domain) ? f[1].substring(0, f[1].length() - domain.length() - 1) : null;
			if (group == null || !group.owners.contains(owner)) {
				StandInHttp.send(r.exchange, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AppsForYourDomainErrors>"
						+ "<error errorCode=\"1301\" invalidInput=\"" + StandInHttp.escape(f[1]) + "\" reason=\"EntityDoesNotExist\" />"
						+ "</AppsForYourDomainErrors>");
				return;
			}
			atom(r, 200, entry(r.url(), f[1], property("email", f[1])).replace("<entry>", "<entry " + NAMESPACES + ">"));
			return;
		} else {
			StandInHttp.send(r.exchange, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AppsForYourDomainErrors>"
					+ "<error errorCode=\"1301\" invalidInput=\"" + StandInHttp.escape(r.path) + "\" reason=\"EntityDoesNotExist\" />"
					+ "</AppsForYourDomainErrors>");
			return;
		}
		atom(r, 200, "<feed " + NAMESPACES + "><id>" + StandInHttp.escape(r.url()) + "</id><updated>" + now()
				+ "</updated><title type=\"text\">" + domain + "</title>" + feed + "</feed>");
	}

	private static final String NAMESPACES = "xmlns=\"http://www.w3.org/2005/Atom\" xmlns:apps=\"http://schemas.google.com/apps/2006\" "
			+ "xmlns:gd=\"http://schemas.google.com/g/2005\"";

	private static String entry(String id, String title, String content) {
		return "<entry><id>" + StandInHttp.escape(id) + "</id><updated>" + now() + "</updated><title type=\"text\">"
				+ StandInHttp.escape(title) + "</title>" + content + "</entry>";
	}

	private static String property(String name, String value) {
		return "<apps:property name=\"" + name + "\" value=\"" + StandInHttp.escape(value) + "\"/>";
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static void atom(Request r, int code, String xml) throws Exception {
		StandInHttp.send(r.exchange, code, "application/atom+xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		return document.getDocumentElement();
	}

	private static String text(Element entry, String namespace, String name) {
		NodeList nodes = entry.getElementsByTagNameNS(namespace, name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private void addEvent(Request r) throws Exception {
		String user = signedInUser(r, false);
		if (user == null) {
			unauthorized(r);
			return;
		}
		Element entry = parse(r.body);
		Element when = (Element) entry.getElementsByTagNameNS("http://schemas.google.com/g/2005", "when").item(0);
		Map<String, String> event = new LinkedHashMap<String, String>();
		event.put("Calendar of", user + "@" + domain);
		event.put("Title", text(entry, "http://www.w3.org/2005/Atom", "title"));
		event.put("Description", text(entry, "http://www.w3.org/2005/Atom", "content"));
		event.put("Starts", when == null ? "" : when.getAttribute("startTime"));
		event.put("Ends", when == null ? "" : when.getAttribute("endTime"));
		int id;
		synchronized (events) {
			events.add(event);
			id = events.size();
		}
		System.out.println("event " + id + " added: " + event);
		atom(r, 201, "<entry " + NAMESPACES + "><id>" + StandInHttp.escape(r.url()) + "/" + id + "</id><updated>" + now() + "</updated>"
				+ "<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/g/2005#event\"/>"
				+ "<title type=\"text\">" + StandInHttp.escape(event.get("Title")) + "</title><content type=\"text\">"
				+ StandInHttp.escape(event.get("Description")) + "</content><link rel=\"alternate\" type=\"text/html\" href=\""
				+ r.base() + "/calendar/event?eid=" + id + "\"/><gd:when startTime=\"" + StandInHttp.escape(event.get("Starts"))
				+ "\" endTime=\"" + StandInHttp.escape(event.get("Ends")) + "\"/></entry>");
	}

	private void upload(Request r) throws Exception {
		String user = signedInUser(r, false);
		if (user == null) {
			unauthorized(r);
			return;
		}
		List<StandInHttp.Part> parts = StandInHttp.parts(r);
		// Only a two-part upload, the Atom entry and then the media, is taken. The Documents List
		// API also accepted the media alone, named by a Slug header, which gets 400 here.
		if (parts.size() != 2) {
			StandInHttp.send(r.exchange, 400, "text/plain", "an upload is an entry and its media");
			return;
		}
		String mediaType = String.valueOf(parts.get(1).headers.get("content-type")).split(";")[0];
		// Only CSV is converted, to a spreadsheet. The real service also converted other types,
		// such as word-processing and spreadsheet files, which are kept here as plain files.
		boolean spreadsheet = !"false".equals(r.param("convert")) && mediaType.equals("text/csv");
		Map<String, Object> document = new LinkedHashMap<String, Object>();
		document.put("Owner", user + "@" + domain);
		document.put("Title", text(parse(parts.get(0).content), "http://www.w3.org/2005/Atom", "title"));
		document.put("Kind", spreadsheet ? "spreadsheet" : "file");
		document.put("Type", mediaType);
		document.put("Content", parts.get(1).content);
		int id;
		synchronized (documents) {
			documents.add(document);
			id = documents.size();
		}
		System.out.println("document " + id + " uploaded: " + document.get("Title") + " (" + document.get("Kind") + ", "
				+ parts.get(1).content.length + " bytes)");
		String kind = (String) document.get("Kind");
		atom(r, 201, "<entry " + NAMESPACES + " xmlns:docs=\"http://schemas.google.com/docs/2007\"><id>" + r.base() + "/feeds/id/" + kind
				+ "%3A" + id + "</id><updated>" + now() + "</updated>"
				+ "<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#" + kind
				+ "\" label=\"" + kind + "\"/><title type=\"text\">" + StandInHttp.escape((String) document.get("Title"))
				+ "</title><content type=\"" + mediaType + "\" src=\"" + r.base() + "/docs/document?id=" + id + "\"/>"
				+ "<link rel=\"alternate\" type=\"text/html\" href=\"" + r.base() + "/docs/document?id=" + id + "\"/>"
				+ "<gd:resourceId>" + kind + ":" + id + "</gd:resourceId></entry>");
	}

	/** The page of an event or a document that an entry's link names. */
	private void show(Request r) throws Exception {
		boolean event = r.path.equals("/calendar/event");
		String id = r.param(event ? "eid" : "id");
		List<? extends Map<String, ?>> items = event ? events : documents;
		int index = id != null && id.matches("[0-9]+") ? Integer.parseInt(id) - 1 : -1;
		if (index < 0 || index >= items.size()) {
			StandInHttp.page(r.exchange, 404, "Not Found", "<p>No such " + (event ? "event" : "document") + ".</p>");
			return;
		}
		StringBuilder html = new StringBuilder("<dl>");
		for (Map.Entry<String, ?> e : items.get(index).entrySet()) {
			Object value = e.getValue();
			String text = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
			html.append("<dt>").append(e.getKey()).append("</dt><dd><pre>").append(StandInHttp.escape(text)).append("</pre></dd>");
		}
		StandInHttp.page(r.exchange, 200, event ? "Google Calendar" : "Google Docs", html.append("</dl>").toString());
	}
}
