/*
 * Runs Bean Validation on an object and turns its constraint violations into one localized string,
 * or null when there are none. The validator factory is built in afterPropertiesSet, so validate
 * works only after Spring has initialized the bean. Each violation message is looked up through
 * the user-locale message source, the results are sorted, and Format joins them with a space or a
 * newline.
 */
package com.pelvirio.bpms.spring;

import java.util.Arrays;
import java.util.Set;

import javax.validation.Configuration;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessageSourceBeanValidator implements InitializingBean {

	private ValidatorFactory factory;

	@Autowired
	private UserLocaleMessageSource userLocaleMessageSource;

	public static enum Format {

		SINGLE_LINE(" "), MULTI_LINE("\n");

		private String delimiter;

		Format(String delimiter) {
			this.delimiter = delimiter;
		}

		/**
		 * The delimiter goes only between elements, so {"a","b"} gives "a b" for SINGLE_LINE, and
		 * an empty array gives an empty string.
		 */
		public String connect(String[] array) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String message : array) {
				if (!first) {
					sb.append(delimiter);
				}
				sb.append(message);
				first = false;
			}
			return sb.toString();
		}
	}

	/**
	 * よく分からなくなったら使わないで、実際にバリデータを通してみるべきです
	 */
	@Deprecated
	public Validator getValidator() {
		return factory.getValidator();
	}

	public <T> String validate(T object) {
		return validate(object, Format.SINGLE_LINE);
	}

	public <T> String validate(T object, Format format) {
		Set<ConstraintViolation<T>> errors = factory.getValidator().validate(object);
		if (errors.isEmpty()) {
			return null;
		}
		return format.connect(toStringArray(errors));
	}

	@Override
	public void afterPropertiesSet() {
		Configuration<?> configuration = Validation.byDefaultProvider().configure();
		factory = configuration.buildValidatorFactory();
	}

	private <T> String[] toStringArray(Set<ConstraintViolation<T>> errors) {
		int i = 0;
		String[] array = new String[errors.size()];
		for (ConstraintViolation<T> error : errors) {
			String srckey = error.getMessage();
			// 埋め込み型のメッセージキーの場合は posの値が 0より大きい
			int pos = srckey.indexOf(":");
			if (pos > 0) {
				String key = srckey.substring(0, pos);
				// For a message "range:1,10" the key is "range" and the arguments are "1" and
				// "10"; a message starting with a colon has pos 0 and is looked up whole.
				array[i++] = userLocaleMessageSource.getMessage(key, srckey.substring(pos + 1).split(","));

			} else {
				array[i++] = userLocaleMessageSource.getMessage(srckey);
			}
		}
		// Sorting makes the output order independent of the violation set's iteration order.
		Arrays.sort(array);
		return array;
	}

}
