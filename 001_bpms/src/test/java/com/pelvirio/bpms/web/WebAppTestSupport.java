package com.pelvirio.bpms.web;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.catalina.Context;
import org.apache.catalina.Loader;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.BeforeClass;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.pelvirio.bpms.core.service.ProcessDataService;

/**
 * Runs the web app in Tomcat, once for all tests, on a fresh qbpms.home under target/, and gives the
 * tests a browser-like client. The administrator of the initial data is admin@example.com / admin.
 */
public abstract class WebAppTestSupport {

	protected static final String ADMIN = "admin@example.com";
	protected static final String ADMIN_PASSWORD = "admin";

	private static Tomcat tomcat;
	private static Context context;
	protected static String base;
	protected static File home;

	@BeforeClass
	public static synchronized void startWebApp() throws Exception {
		if (tomcat != null) {
			return;
		}
		home = new File("target/webapp-test-home").getAbsoluteFile();
		FileUtils.deleteDirectory(home);
		home.mkdirs();
		System.setProperty("qbpms.home", home.getPath());
		start();
	}

	/** Stops the web app and starts it again on the same home and database, as a restart of Tomcat does. */
	protected static synchronized void restartWebApp() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		// a new JVM would start without the DAOs that the process data service keeps in a static field
		Field daoMap = ProcessDataService.class.getDeclaredField("daoMap");
		daoMap.setAccessible(true);
		daoMap.set(null, null);
		start();
	}

	private static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		// a test that must name the app's URL in a setting before the start sets qbpms.test.port
		tomcat.setPort(Integer.getInteger("qbpms.test.port", 0));
		tomcat.getConnector();
		context = tomcat.addWebapp("/userweb", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		context.setLoader(new ClassPathLoader());
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/userweb";
	}

	/**
	 * Runs the web app on the test's own class loader, where its classes are: Spring's CGLIB proxies are then
	 * defined beside the classes they extend and override their package-private methods, as in a deployed war.
	 */
	private static class ClassPathLoader implements Loader {
		private Context context;

		public ClassLoader getClassLoader() { return WebAppTestSupport.class.getClassLoader(); }
		public Context getContext() { return context; }
		public void setContext(Context context) { this.context = context; }
		public void backgroundProcess() { }
		public boolean getDelegate() { return true; }
		public void setDelegate(boolean delegate) { }
		public boolean getReloadable() { return false; }
		public void setReloadable(boolean reloadable) { }
		public boolean modified() { return false; }
		public void addPropertyChangeListener(PropertyChangeListener listener) { }
		public void removePropertyChangeListener(PropertyChangeListener listener) { }
	}

	/** The web app's own Spring context, for seeding what a test starts from. */
	protected static ApplicationContext spring() {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext());
	}

	/** Runs work in a transaction of the web app's context. */
	protected static <T> T inTransaction(Callable<T> work) {
		return ProcessSeed.inTransaction(spring(), work);
	}

	/** A port that no server listens on now, for a server that is started later. */
	protected static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** A browser: keeps its cookies, does not follow redirects. */
	public static class Browser {
		public final DefaultHttpClient http = new DefaultHttpClient();
		public int status;
		public String body;
		public String location;

		public Browser() {
			http.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		}

		public Browser get(String path) throws IOException {
			return send(new HttpGet(url(path)));
		}

		/** Posts name, value, name, value, ... as a form. */
		public Browser post(String path, String... params) throws IOException {
			HttpPost post = new HttpPost(url(path));
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (int i = 0; i < params.length; i += 2) {
				pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			return send(post);
		}

		public Browser post(String path, MultipartEntity entity) throws IOException {
			HttpPost post = new HttpPost(url(path));
			post.setEntity(entity);
			return send(post);
		}

		public Browser send(HttpUriRequest request) throws IOException {
			HttpResponse response = http.execute(request);
			status = response.getStatusLine().getStatusCode();
			Header header = response.getFirstHeader("Location");
			location = header == null ? null : header.getValue();
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			return this;
		}

		/** Follows the last redirect. */
		public Browser follow() throws IOException {
			return send(new HttpGet(location.startsWith("/") ? base.replace("/userweb", "") + location : location));
		}

		public Browser login(String email, String password) throws IOException {
			get("/Login_show");
			return post("/j_spring_security_check", "j_username", email, "j_password", password);
		}

		private static String url(String path) {
			return path.startsWith("http") ? path : base + path;
		}
	}

	/** A browser logged in as the administrator. */
	protected static Browser admin() throws IOException {
		Browser browser = new Browser();
		browser.login(ADMIN, ADMIN_PASSWORD);
		return browser;
	}
}
