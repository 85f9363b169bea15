/*
 * Serves three paths from one handler on the loopback address: /metadata returns the descriptor
 * built from the key store's certificate, /sso turns a deflated AuthnRequest into a sign-in form
 * and then into a signed Assertion posted to the request's consumer URL, and /slo answers a
 * LogoutRequest with a signed LogoutResponse redirect. The static start wires the HTTP server
 * first and only then builds the instance, because the base URL needs the bound port. No state is
 * kept between requests apart from the user table, key and certificate loaded once in the
 * constructor.
 */
package com.pelvirio.bpms.stubs.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.pelvirio.bpms.stubs.http.StandInHttp;
import com.pelvirio.bpms.stubs.http.StandInHttp.Request;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a SAML 2.0 identity provider: only what this project's service provider asks of it,
 * written from its side (spring-security-saml as configured in 001_bpms
 * applicationContext-security.xml: the HTTP-Redirect and HTTP-POST bindings, e-mail NameIDs).
 * Usage: SamlIdpServer PORT EMAIL:PASSWORD...
 * Its entity id is http://127.0.0.1:PORT/metadata, where it serves its metadata (the values to enter
 * on the app's SAML admin screen: entity id, SSO URL, logout URL, certificate). It signs with the key
 * pair of the key store idp.jks next to this class.
 * <ul>
 * <li>/sso: an AuthnRequest (HTTP-Redirect) gets a sign-in page; a user's e-mail and password there
 * get a Response with an Assertion signed for the request's assertion consumer service and issuer,
 * its NameID the e-mail, posted back by a form (HTTP-POST).</li>
 * <li>/slo: a LogoutRequest (HTTP-Redirect) gets a signed LogoutResponse (HTTP-Redirect) to the
 * single logout service of the service provider's metadata, read from its entity id.</li>
 * </ul>
 */
public class SamlIdpServer implements StandInHttp.Handler {
	private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
	private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
	private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

	private final String base;
	private final Map<String, String> passwords = new LinkedHashMap<String, String>();
	private final PrivateKey key;
	private final X509Certificate certificate;

	public SamlIdpServer(String base, List<String> users) throws Exception {
		this.base = base;
		for (String user : users) {
			int colon = user.indexOf(':');
			passwords.put(user.substring(0, colon), user.substring(colon + 1));
		}
		KeyStore store = KeyStore.getInstance("JKS");
		InputStream in = SamlIdpServer.class.getResourceAsStream("idp.jks");
		store.load(in, "standin".toCharArray());
		in.close();
		key = (PrivateKey) store.getKey("idp", "standin".toCharArray());
		certificate = (X509Certificate) store.getCertificate("idp");
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: SamlIdpServer PORT EMAIL:PASSWORD...");
			return;
		}
		HttpServer server = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
		System.out.println("SAML identity provider stand-in: metadata at http://127.0.0.1:" + server.getAddress().getPort() + "/metadata");
	}

	/** Starts the stand-in on the loopback address and port (0: any free port). */
	public static HttpServer start(int port, List<String> users) throws Exception {
		// The handler reaches the instance through this array because the instance is created only
		// after the server has bound its port; a request arriving before the assignment on the
		// line after start would find the array slot still null.
		final SamlIdpServer[] idp = new SamlIdpServer[1];
		HttpServer server = StandInHttp.start(port, new StandInHttp.Handler() {
			public void handle(Request request) throws Exception {
				idp[0].handle(request);
			}
		});
		idp[0] = new SamlIdpServer("http://127.0.0.1:" + server.getAddress().getPort(), users);
		return server;
	}

	@Override
	public void handle(Request r) throws Exception {
		if (r.path.equals("/metadata")) {
			String cert = Base64.getEncoder().encodeToString(certificate.getEncoded());
			StandInHttp.send(r.exchange, 200, "application/samlmetadata+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<md:EntityDescriptor xmlns:md=\"" + METADATA + "\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + base
					+ "/metadata\"><md:IDPSSODescriptor protocolSupportEnumeration=\"" + PROTOCOL + "\"><md:KeyDescriptor use=\"signing\">"
					+ "<ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + cert + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>"
					+ "</md:KeyDescriptor><md:SingleLogoutService Binding=\"" + REDIRECT + "\" Location=\"" + base + "/slo\"/>"
					+ "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>"
					+ "<md:SingleSignOnService Binding=\"" + REDIRECT + "\" Location=\"" + base + "/sso\"/>"
					+ "</md:IDPSSODescriptor></md:EntityDescriptor>");
		} else if (r.path.equals("/sso") && r.param("SAMLRequest") != null) {
			sso(r);
		} else if (r.path.equals("/slo") && r.param("SAMLRequest") != null) {
			slo(r);
		} else {
			StandInHttp.page(r.exchange, 400, "SAML identity provider", "<p>No SAML request.</p>");
		}
	}

	private void sso(Request r) throws Exception {
		String samlRequest = r.param("SAMLRequest");
		// a posted sign-in form carries the request as it came, still encoded for HTTP-Redirect
		Element authnRequest = parse(inflate(samlRequest));
		String acs = authnRequest.getAttribute("AssertionConsumerServiceURL");
		String sp = text(authnRequest, ASSERTION, "Issuer");
		String email = r.param("email");
		if (!r.method.equals("POST") || !passwords.containsKey(email) || !passwords.get(email).equals(r.param("password"))) {
			Map<String, String> hidden = new LinkedHashMap<String, String>();
			hidden.put("SAMLRequest", samlRequest);
			if (r.param("RelayState") != null) {
				hidden.put("RelayState", r.param("RelayState"));
			}
			StandInHttp.page(r.exchange, 200, "SAML identity provider", (r.method.equals("POST") ? "<p class=\"error\">Wrong e-mail or password.</p>" : "")
					+ "<p>Sign in to " + StandInHttp.escape(sp) + "</p>" + form(base + "/sso", hidden,
							"<p>E-mail <input type=\"text\" name=\"email\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
									+ "<p><input type=\"submit\" value=\"Sign in\"></p>"));
			return;
		}
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Date now = new Date();
		// The Assertion's lifetime is fixed here rather than configurable: it is valid from one
		// minute before issue until five minutes after.
		Date later = new Date(now.getTime() + 5 * 60 * 1000);
		Element response = element(d, d, PROTOCOL, "samlp:Response", "ID", id(), "Version", "2.0", "IssueInstant", time(now),
				"Destination", acs, "InResponseTo", authnRequest.getAttribute("ID"));
		response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", PROTOCOL);
		response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", ASSERTION);
		element(d, response, ASSERTION, "saml:Issuer").setTextContent(base + "/metadata");
		element(d, element(d, response, PROTOCOL, "samlp:Status"), PROTOCOL, "samlp:StatusCode", "Value",
				"urn:oasis:names:tc:SAML:2.0:status:Success");
		String assertionId = id();
		Element assertion = element(d, response, ASSERTION, "saml:Assertion", "ID", assertionId, "Version", "2.0", "IssueInstant", time(now));
		assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", ASSERTION);
		assertion.setIdAttributeNS(null, "ID", true);
		element(d, assertion, ASSERTION, "saml:Issuer").setTextContent(base + "/metadata");
		Element subject = element(d, assertion, ASSERTION, "saml:Subject");
		element(d, subject, ASSERTION, "saml:NameID", "Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress").setTextContent(email);
		element(d, element(d, subject, ASSERTION, "saml:SubjectConfirmation", "Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer"), ASSERTION,
				"saml:SubjectConfirmationData", "InResponseTo", authnRequest.getAttribute("ID"), "NotOnOrAfter", time(later), "Recipient", acs);
		Element conditions = element(d, assertion, ASSERTION, "saml:Conditions", "NotBefore", time(new Date(now.getTime() - 60 * 1000)),
				"NotOnOrAfter", time(later));
		element(d, element(d, conditions, ASSERTION, "saml:AudienceRestriction"), ASSERTION, "saml:Audience").setTextContent(sp);
		Element statement = element(d, assertion, ASSERTION, "saml:AuthnStatement", "AuthnInstant", time(now), "SessionIndex", id());
		element(d, element(d, statement, ASSERTION, "saml:AuthnContext"), ASSERTION, "saml:AuthnContextClassRef")
				.setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
		sign(assertion, assertionId, subject);

		Map<String, String> hidden = new LinkedHashMap<String, String>();
		hidden.put("SAMLResponse", Base64.getEncoder().encodeToString(serialize(d).getBytes(StandardCharsets.UTF_8)));
		if (r.param("RelayState") != null) {
			hidden.put("RelayState", r.param("RelayState"));
		}
		System.out.println("signed in " + email + " to " + sp);
		StandInHttp.send(r.exchange, 200, "text/html; charset=UTF-8", "<html><body onload=\"document.forms[0].submit()\">"
				+ form(acs, hidden, "<p><input type=\"submit\" value=\"Continue\"></p>") + "</body></html>");
	}

	private void slo(Request r) throws Exception {
		Element logoutRequest = parse(inflate(r.param("SAMLRequest")));
		String sp = text(logoutRequest, ASSERTION, "Issuer");
		// the service provider's entity id is the URL of its metadata
		Element spMetadata = parse(StandInHttp.read(new URL(sp).openStream()));
		String location = null;
		NodeList services = spMetadata.getElementsByTagNameNS(METADATA, "SingleLogoutService");
		for (int i = 0; i < services.getLength(); i++) {
			if (REDIRECT.equals(((Element) services.item(i)).getAttribute("Binding"))) {
				location = ((Element) services.item(i)).getAttribute("Location");
			}
		}
		if (location == null) {
			StandInHttp.page(r.exchange, 400, "SAML identity provider", "<p>" + StandInHttp.escape(sp) + " has no single logout service.</p>");
			return;
		}
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element response = element(d, d, PROTOCOL, "samlp:LogoutResponse", "ID", id(), "Version", "2.0", "IssueInstant", time(new Date()),
				"Destination", location, "InResponseTo", logoutRequest.getAttribute("ID"));
		response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", PROTOCOL);
		response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", ASSERTION);
		element(d, response, ASSERTION, "saml:Issuer").setTextContent(base + "/metadata");
		element(d, element(d, response, PROTOCOL, "samlp:Status"), PROTOCOL, "samlp:StatusCode", "Value",
				"urn:oasis:names:tc:SAML:2.0:status:Success");
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true));
		out.write(serialize(d).getBytes(StandardCharsets.UTF_8));
		out.close();
		String query = "SAMLResponse=" + StandInHttp.urlEncode(Base64.getEncoder().encodeToString(deflated.toByteArray()))
				+ (r.param("RelayState") != null ? "&RelayState=" + StandInHttp.urlEncode(r.param("RelayState")) : "")
				+ "&SigAlg=" + StandInHttp.urlEncode(RSA_SHA1);
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(query.getBytes(StandardCharsets.UTF_8));
		query += "&Signature=" + StandInHttp.urlEncode(Base64.getEncoder().encodeToString(signature.sign()));
		System.out.println("signed out " + text(logoutRequest, ASSERTION, "NameID") + " from " + sp);
		StandInHttp.redirect(r.exchange, location + (location.indexOf('?') < 0 ? '?' : '&') + query);
	}

	/** Signs the element (enveloped, exclusive canonicalization, RSA-SHA256) with the signature before next. */
	private void sign(Element element, String id, Element next) throws Exception {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null),
				Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
		KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
		factory.newXMLSignature(signedInfo, keyInfo.newKeyInfo(Collections.singletonList(keyInfo.newX509Data(Collections.singletonList(certificate)))))
				.sign(new DOMSignContext(key, element, next));
	}

	private static Element element(Document d, Node parent, String namespace, String name, String... attributes) {
		Element element = d.createElementNS(namespace, name);
		for (int i = 0; i < attributes.length; i += 2) {
			element.setAttribute(attributes[i], attributes[i + 1]);
		}
		parent.appendChild(element);
		return element;
	}

	private static String form(String action, Map<String, String> hidden, String rest) {
		StringBuilder html = new StringBuilder("<form method=\"post\" action=\"" + StandInHttp.escape(action) + "\">");
		for (Map.Entry<String, String> e : hidden.entrySet()) {
			html.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(StandInHttp.escape(e.getValue())).append("\">");
		}
		return html.append(rest).append("</form>").toString();
	}

	private static byte[] inflate(String encoded) throws Exception {
		return StandInHttp.read(new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)),
				new Inflater(true)));
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	private static String text(Element element, String namespace, String name) {
		NodeList nodes = element.getElementsByTagNameNS(namespace, name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String serialize(Document d) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(writer));
		return writer.toString();
	}

	private static String id() {
		return "_" + UUID.randomUUID().toString().replace("-", "");
	}

	private static String time(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
