/*
 * Appends input-restriction hints to the descriptions of process models and their data
 * definitions. execute handles the published latest models first and then the ones being edited.
 * For each model it appends a length-limit message to the title description. It then sends each
 * data definition, by data type, to a converter that builds a localized message from that
 * definition's limits. updateDefinition appends the message to the definition's description and
 * merges it. Every message is resolved through the MessageSource with the locale from
 * localeInitializingService, looked up again on each call.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.processdata.AbstractSelectDetail;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;
import com.pelvirio.bpms.core.model.processdata.StringDetail;
import com.pelvirio.bpms.core.service.LocaleInitializingService;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * タイトルおよびデータ定義の説明に入力制限のメッセージを追記する
 */
@Component
@Scope("prototype")
public class ConverterTo39 implements Converter {

	private static final Logger log = LoggerFactory.getLogger(ConverterTo39.class);

	@Autowired
	private ProcessModelDao processModelDao;

	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private LocaleInitializingService localeInitializingService;

	@Override
	@Transactional
	public void execute() {
		// 公開中を処理する
		for (ProcessModel processModel : processModelDao.findLatest()) {
			convertTitleDescription(processModel);
			for (ProcessDataDefinition definition : processModel.getProcessDataDefinitions()) {
				convertDefinition(definition);
			}
		}

		// 編集中を処理する
		for (ProcessModel processModel : processModelDao.findCreating()) {
			convertTitleDescription(processModel);
			for (ProcessDataDefinition definition : processModel.getProcessDataDefinitions()) {
				convertDefinition(definition);
			}
		}
	}

	/**
	 * タイトルの説明に追記する
	 * 
	 * @param processModel
	 */
	private void convertTitleDescription(ProcessModel processModel) {
		Locale locale = localeInitializingService.getLocale();
		// The title hint always uses key format.string.max with the fixed argument 64, whatever
		// limits the model's own definitions carry.
		String formatMsg = messageSource.getMessage("format.string.max", new String[] { Integer.toString(64) }, locale);
		String description = processModel.getTitleDescription();
		// A null, empty or whitespace-only description is replaced by the message. Any other text
		// keeps its content and gets the message after a "<br />" separator.
		if (StringUtils.isBlank(description)) {
			description = formatMsg;
		} else {
			description = new StringBuilder(description).append("<br />").append(formatMsg).toString();
		}
		processModel.setTitleDescription(description);
		// The title text changes on every model, so each model is merged even if it has no data
		// definitions.
		processModelDao.merge(processModel);
	}

	/**
	 * 定義を変換する
	 * 
	 * @param definition
	 */
	private void convertDefinition(ProcessDataDefinition definition) {
		// データ種別で分岐
		switch (definition.getDataType()) {
		// Only these four data types receive a hint. Any other type matches no case and leaves the
		// definition untouched.
		case STRING:
			convertString(definition);
			break;
		case DATE:
			convertDate(definition);
			break;
		case SELECT:
			convertSelect(definition);
			break;
		case DECIMAL:
			convertDecimal(definition);
			break;
		}
	}

	/**
	 * 文字数制限のメッセージを説明に追記する
	 * 
	 * @param definition
	 */
	private void convertString(ProcessDataDefinition definition) {
		// A definition with no detail, or with a detail of another class, is left unchanged and
		// never merged.
		if (definition.getDetail() == null) {
			return;
		}
		if (!(definition.getDetail() instanceof StringDetail)) {
			return;
		}
		// 文字列詳細
		StringDetail detail = (StringDetail) definition.getDetail();
		// メッセージ
		String formatMsg = "";
		Locale locale = localeInitializingService.getLocale();
		// If both lengths are set, the min/max message is used. If only one is set, the max or min
		// message is used. If neither is set, formatMsg stays empty, which updateDefinition
		// ignores.
		if (detail.getMaxLength() != null && detail.getMinLength() != null) {
			// 最小最大
			formatMsg = messageSource.getMessage("format.string.minmax", new String[] { detail.getMinLength().toString(), detail.getMaxLength().toString() }, locale);
		} else if (detail.getMaxLength() != null) {
			// 最大
			formatMsg = messageSource.getMessage("format.string.max", new String[] { detail.getMaxLength().toString() }, locale);
		} else if (detail.getMinLength() != null) {
			// 最小
			formatMsg = messageSource.getMessage("format.string.min", new String[] { detail.getMinLength().toString() }, locale);
		}
		updateDefinition(definition, formatMsg);
	}

	/**
	 * 数値範囲のメッセージを説明に追記する
	 * 
	 * @param definition
	 */
	private void convertDecimal(ProcessDataDefinition definition) {
		if (definition.getDetail() == null) {
			return;
		}
		if (!(definition.getDetail() instanceof DecimalDetail)) {
			return;
		}
		// 小数点詳細
		DecimalDetail detail = (DecimalDetail) definition.getDetail();
		// メッセージ
		String formatMsg = "";
		Locale locale = localeInitializingService.getLocale();
		// The summary-reference message is set first and then overwritten by any range message
		// below. So refSummary true with only a maximum of 100 yields just the format.max text.
		if (detail.isRefSummary()) {
			// 合計値参照
			formatMsg = messageSource.getMessage("message.pe.Workitem.Form.DecimalField.refSummary", null, locale);
		}
		// detail.format may throw NumberFormatException while the arguments are built. formatMsg
		// then keeps its earlier value (the summary message or an empty string), and processing
		// still reaches updateDefinition.
		try {
			if (detail.getMaximum() != null && detail.getMinimum() != null) {
				// 最小最大
				formatMsg = messageSource.getMessage("format.minmax", new String[] { detail.format(detail.getMinimum()), detail.format(detail.getMaximum()) }, locale);
			} else if (detail.getMaximum() != null) {
				// 最大
				formatMsg = messageSource.getMessage("format.max", new String[] { detail.format(detail.getMaximum()) }, locale);
			} else if (detail.getMinimum() != null) {
				// 最小
				formatMsg = messageSource.getMessage("format.min", new String[] { detail.format(detail.getMinimum()) }, locale);
			}
		} catch (NumberFormatException e) {
			// フォーマットエラー
			if (log.isWarnEnabled()) {
				log.warn(detail.toString(), e);
			}
		}
		updateDefinition(definition, formatMsg);
	}

	/**
	 * チェックボックスの選択数制限のメッセージを説明に追記する
	 * 
	 * @param definition
	 */
	private void convertSelect(ProcessDataDefinition definition) {
		if (definition.getDetail() == null) {
			return;
		}
		if (!(definition.getDetail() instanceof AbstractSelectDetail)) {
			return;
		}
		// Selection-count hints go only to checkbox forms. Select definitions with any other form
		// type are skipped.
		if (definition.getFormType() != ProcessDataDefinition.FormType.CHECKBOX) {
			return;
		}
		// 選択詳細
		AbstractSelectDetail detail = (AbstractSelectDetail) definition.getDetail();
		// メッセージ
		String formatMsg = "";
		Locale locale = localeInitializingService.getLocale();
		// This branch follows the same pattern as the string lengths, using the min and max
		// selection counts. If neither count is set, no message is produced.
		if (detail.getMinSelects() != null && detail.getMaxSelects() != null) {
			// 最小最大
			formatMsg = messageSource.getMessage("format.multipleselect.minmax", new String[] { detail.getMinSelects().toString(), detail.getMaxSelects().toString() }, locale);
		} else if (detail.getMaxSelects() != null) {
			// 最大
			formatMsg = messageSource.getMessage("format.multipleselect.max", new String[] { detail.getMaxSelects().toString() }, locale);
		} else if (detail.getMinSelects() != null) {
			// 最小
			formatMsg = messageSource.getMessage("format.multipleselect.min", new String[] { detail.getMinSelects().toString() }, locale);
		}
		updateDefinition(definition, formatMsg);
	}

	/**
	 * 年月日フォーマット
	 */
	private static final String format_date_ymd = "yyyy-mm-dd";

	/**
	 * 年月フォーマット
	 */
	private static final String format_date_ym = "yyyy-mm";

	/**
	 * 月日フォーマット
	 */
	private static final String format_date_md = "mm-dd";

	/**
	 * 年フォーマット
	 */
	private static final String format_date_y = "yyyy";

	/**
	 * 日付形式のメッセージを説明に追記する
	 * 
	 * @param definition
	 */
	private void convertDate(ProcessDataDefinition definition) {
		String formatMsg = "";
		Locale locale = localeInitializingService.getLocale();
		// Unlike the other converters, this one reads only the subtype and never the detail. The
		// chosen pattern text becomes the argument of format.format. Any other subtype returns
		// before anything is written.
		switch (definition.getSubType()) {
		case DATE_YMD:
			formatMsg = format_date_ymd;
			break;
		case DATE_YM:
			formatMsg = format_date_ym;
			break;
		case DATE_MD:
			formatMsg = format_date_md;
			break;
		case DATE_Y:
			formatMsg = format_date_y;
			break;
		default:
			return;
		}
		formatMsg = messageSource.getMessage("format.format", new String[] { formatMsg }, locale);
		updateDefinition(definition, formatMsg);
	}

	/**
	 * 定義の説明を更新する
	 * 
	 * @param definition
	 */
	private void updateDefinition(ProcessDataDefinition definition, String formatMsg) {
		// A blank message means no limit applied, so the method returns before merging and
		// unchanged definitions are not written.
		if (StringUtils.isBlank(formatMsg)) {
			return;
		}
		String description = definition.getDescription();
		if (StringUtils.isBlank(description)) {
			description = formatMsg;
		} else {
			// For example, description "Enter name" and message "max 10" become "Enter name<br
			// />max 10".
			description = new StringBuilder(description).append("<br />").append(formatMsg).toString();
		}
		definition.setDescription(description);
		processDataDefinitionDao.merge(definition);
	}
}
