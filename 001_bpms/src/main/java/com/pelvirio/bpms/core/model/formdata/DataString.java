/*
 * Form field holding free text, with getValue trimming, unifying newlines and turning blank input
 * into null. Validation checks the optional minimum and maximum length from the StringDetail, then
 * a global length cap, then single-line input for text fields. getFormatMessage builds a localized
 * hint from the same length bounds.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.processdata.StringDetail;
import com.pelvirio.bpms.util.StringUtils;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.context.ApplicationContext;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataString extends FormData<String> {

	public DataString() {
	}

	public DataString(String value) {
		setValue(value);
	}

	@Override
	public void setValue(String value) {
		if (value != null) {
			setInput(value);
		} else {
			setInput(null);
		}
	}

	@Override
	@XmlElement(name = "value")
	public String getValue() {
		if (getInput() != null) {
			// Blank or whitespace-only input returns null, so the base isEmpty treats it as empty
			// and skips the length checks.
			String input = StringUtils.unifyNewLine(getInput().trim());
			if (!input.equals("")) {
				return input;
			}
		}
		return null;
	}

	@Override
	protected ValidationErrorEntry validateExceptRequired() {

		StringDetail strDetail = getDetail();
		if (strDetail == null) {
			return null;
		}

		// getValue is non-null here since validate calls this only for non-empty values; with
		// minLength 3, "ab" has length 2 and yields "validation.string.moreequal" with "3".
		if (strDetail.getMinLength() != null
				&& getValue().length() < strDetail.getMinLength().intValue()) {
			return new ValidationErrorEntry("validation.string.moreequal",
					strDetail.getMinLength().toString());
		}
		if (strDetail.getMaxLength() != null
				&& getValue().length() > strDetail.getMaxLength().intValue()) {
			return new ValidationErrorEntry("validation.string.lessequal",
					strDetail.getMaxLength().toString());
		}

		// The global cap is checked after the detail bounds, so a detail bound error is reported
		// first.
		if (getValue().length() > Constants.MAX_STRING_LENGTH) {
			return new ValidationErrorEntry("validation.limit.string", Integer
					.toString(Constants.MAX_STRING_LENGTH));
		}

		// Only the TEXTFIELD form type rejects input that spans several lines.
		if (getFormType() == ProcessDataDefinition.FormType.TEXTFIELD
				&& StringUtils.isSingleLine(getValue()) == false) {
			return new ValidationErrorEntry("validation.string.singleline");
		}

		return null;
	}

	@Override
	public String getFormatMessage() {
		ApplicationContext context = QbpmConfiguration.getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();

		StringDetail strDetail = getDetail();
		if (strDetail == null) {
			// Returns an empty string when there is no detail, unlike the base class, which
			// returns null.
			return "";
		}

		if (strDetail.getMaxLength() != null
				&& strDetail.getMinLength() != null) {
			// With both bounds set, the minimum is passed as the first message argument and the
			// maximum as the second.
			return context.getMessage("format.string.minmax", new String[] {
					strDetail.getMinLength().toString(),
					strDetail.getMaxLength().toString() }, locale);
		} else if (strDetail.getMaxLength() != null) {
			return context.getMessage("format.string.max",
					new String[] { strDetail.getMaxLength().toString() },
					locale);
		} else if (strDetail.getMinLength() != null) {
			return context.getMessage("format.string.min",
					new String[] { strDetail.getMinLength().toString() },
					locale);
		} else {
			return "";
		}
	}

	@Override
	@XmlElementRef(type = StringDetail.class)
	public StringDetail getDetail() {
		return (StringDetail) super.getDetail();
	}

}
