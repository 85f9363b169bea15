package com.pelvirio.bpms.admin.app;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyUtils {

	/**
	 * Looks up a system property, falling back to the environment variable.
	 */
	public static String findProperty(String key) {
		// A system property wins over an environment variable of the same name. The result is null
		// when neither exists.
		String ret;
		ret = System.getProperty(key);
		
		if(ret != null) return ret;
		
		ret = System.getenv(key);
		
		return ret;
	}
	
	/**
	 * @param key key
	 * @param nullable indicates acceptable of null value
	 * throws PropertyNotFoundException if nullable = false and the property is null.
	 */
	public static String findProperty(String key, boolean nullable) throws PropertyNotFoundException {
		String prop = findProperty(key);
		
		if(prop == null){
			if(nullable)
				return null;
			else
				throw new PropertyNotFoundException(key);
		}
		
		return prop;
	}
	
	public static void printSystemProperties() {
		// Prints environment variables from System.getenv.
		Map<String, String> sysProperties = System.getenv();
		
		System.out.println("==== system properties ====");
		for (Map.Entry<String, String> e : sysProperties.entrySet() ) {
			System.out.println(e.getKey() + ": " + e.getValue() );
		}
	}
	
	public static void printProperties() {
		Properties properties = System.getProperties();
		System.out.println("==== properties ====");
		for(Map.Entry<Object,Object> e : properties.entrySet()){
			System.out.println(e.getKey() + ": " + e.getValue());
		}
	}
	
	/**
	 * Names may hold only letters, digits and dots, so ${a-b} or ${a_b} is left untouched.
	 */
	private static final String patternString = "\\$\\{[a-zA-Z0-9\\.]+\\}";
	
	/**
	 * replace ${prop} to its value.
	 * @param props properties object to process.
	 * (ex.) abc.var1=1234 <br>
	 *       abc.var2=foo <br>
	 *       abc.msg=${abc.var1} is ${abc.var2} <br>
	 *        => abc.msg = 1234 is foo
	 */
	public static void processPlaceholder(Properties props) {
		Pattern pattern = Pattern.compile(patternString);

		// Repeats passes until one changes nothing. A reference is replaced only when its target
		// holds no placeholder, so a chain resolves inside-out. Example: a=${b}, b=${c}, c=1 gives
		// b=1 in one pass and a=1 in a later pass. Unknown or cyclic references stay literal, and
		// the loop still ends.
		boolean changed = true;
		
		while (changed) {
			changed = false;
			
			for(String key: props.stringPropertyNames()) {
				String value = props.getProperty(key);
				Matcher matcher = pattern.matcher(value);
				while (matcher.find()) {
					// get 'abc.var1' from '${abc.var1}'
					String pk = matcher.group();
					// remove '${' and '}' 
					pk = pk.substring(2, pk.length() - 1);
					// getProperty also searches the default layers, so a placeholder may name a
					// key from default.properties or a system property.
					if (props.getProperty(pk) != null) {
						// if props has 'abc.var1', get value of 'abc.var1'
						String ref = props.getProperty(pk);
						// if ref does not contain variable, then replace.
						if(! ref.matches(".*"+patternString+".*")){
							changed = true;
							// quoteReplacement keeps '$' and '\' in the referenced value literal
							// in the replacement text.
							String newValue  = value.replaceAll(
									"\\$\\{"+pk+ "\\}",
									Matcher.quoteReplacement(ref));
							// stringPropertyNames returns a separate set, so setting properties
							// inside the loop does not disturb the iteration.
							props.setProperty(key, newValue);
						}
					}
				}
			}
		}
	}
}
