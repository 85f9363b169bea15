package com.pelvirio.bpms.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Replaces ${key} placeholders with the values of the process model's selected property profile.
 * A placeholder whose key is not in the map is left as it is, so FreeMarker references such as
 * ${data['3']!} in a mail template pass through untouched.
 */
public class BeanPlaceholderUtils {

	private static final PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}",
			null, true);

	/**
	 * A null text gives null. A value that itself holds placeholders is replaced in turn.
	 */
	public static String replace(String text, Map<String, String> properties) {
		if (text == null) {
			return null;
		}
		Properties values = new Properties();
		values.putAll(properties);
		return helper.replacePlaceholders(text, values);
	}

	/**
	 * Returns a shallow copy of the bean, made through its no-argument constructor, whose String
	 * properties (those with a getter and a setter) have their placeholders replaced. The bean
	 * itself is left unchanged; properties of other types, nested beans included, are shared with
	 * it as they are.
	 */
	public static Object cloneAndApply(Object bean, Map<String, String> properties) {
		if (bean == null) {
			return null;
		}
		try {
			Object copy = bean.getClass().newInstance();
			// PropertyUtils copies values without conversion, so a null Long stays null.
			PropertyUtils.copyProperties(copy, bean);
			for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(copy)) {
				if (descriptor.getPropertyType() == String.class && descriptor.getReadMethod() != null
						&& descriptor.getWriteMethod() != null) {
					String name = descriptor.getName();
					PropertyUtils.setSimpleProperty(copy, name,
							replace((String) PropertyUtils.getSimpleProperty(copy, name), properties));
				}
			}
			return copy;
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("cannot copy " + bean.getClass().getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("cannot copy " + bean.getClass().getName(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("cannot copy " + bean.getClass().getName(), e);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("cannot copy " + bean.getClass().getName(), e);
		}
	}
}
