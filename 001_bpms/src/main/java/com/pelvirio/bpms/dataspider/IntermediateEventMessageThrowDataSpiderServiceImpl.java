/*
 * Handles message-throw intermediate events whose detail selects the script-runner message type.
 * It resolves the event's script configuration against the instance's active properties, validates
 * it, opens a script-runner connection, sends selected process data, runs the script and writes
 * the returned values back into process data. dataSpiderExecute does the work and turns every
 * failure into a DataSpiderEventException that was prepared early with the configured exit-status
 * and error data ids. execute catches that, lets processError log it, store the status and error
 * text in process data and send an error mail, and then calls finish or fail on the event
 * instance. isAcceptable limits the handler to one configured profile and to this event and
 * message type.
 */
package com.pelvirio.bpms.dataspider;

import com.zenlatix.ds.common.script.Failure;
import com.zenlatix.ds.common.script.ScriptPK;
import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.ScriptRunnerLoginException;
import com.zenlatix.ds.common.script.ScriptRunnerOption;
import com.zenlatix.ds.common.script.ScriptRunnerParam;
import com.zenlatix.ds.common.script.ScriptRunnerResult;
import com.zenlatix.ds.common.script.runner.ScriptRunnerConnection;
import com.zenlatix.ds.common.script.runner.ScriptRunnerConnectionFactory;
import com.zenlatix.ds.common.script.runner.ScriptRunnerConnectionManager;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.event.AbstractEventHandler;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.log.ProcessLogType;
import com.pelvirio.bpms.core.log.ProcessLogger;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.event.DataParameterConfiguration;
import com.pelvirio.bpms.core.model.event.MessageThrowIntermediateEventDetail;
import com.pelvirio.bpms.core.model.formdata.DataDecimal;
import com.pelvirio.bpms.core.model.formdata.DataString;
import com.pelvirio.bpms.core.model.formdata.FormData;
import com.pelvirio.bpms.core.model.formdata.ValidationErrorEntry;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.service.LocaleInitializingService;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.util.BeanPlaceholderUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * DataSpider スクリプトを実行するメッセージ送信中間イベントのハンドラ
 */
@Component
public class IntermediateEventMessageThrowDataSpiderServiceImpl extends AbstractEventHandler implements
		IntermediateEventMessageThrowDataSpiderService {
	/** ロガー */
	private static final Log log = LogFactory.getLog(IntermediateEventMessageThrowDataSpiderServiceImpl.class);

	@Autowired
	private ProcessLogger processLogger;

	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private LocaleInitializingService localeInitializingService;

	@Autowired
	private DataMapper dataMapper;

	@Autowired
	private DataSpiderErrorMailService dataSpiderErrorMailService;

	@Autowired
	private QbpmConfiguration qbpmConfiguration;

	@Override
	@Transactional
	public void execute(EventInstance ei) {
		if (log.isInfoEnabled()) {
			log.info(ei.toString() + " スクリプト実行開始");
		}
		processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_START, ei.getToken());
		boolean success = true;
		try {
			dataSpiderExecute(ei);
			if (log.isInfoEnabled()) {
				log.info(ei.toString() + " スクリプト正常終了");
			}
			processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_FINISH, ei.getToken());
		} catch (DataSpiderEventException e) {
			// スクリプト実行中にエラーが発生した想定のエラーの場合
			success = false;
			processError(ei, e);
			processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_FAIL, ei.getToken());
		} catch (Exception e) {
			// 該当しない想定のエラーが発生した場合
			success = false;
			// The replacement exception is built through prepareExceptionForce, which swallows its
			// own lookup errors, so this failure path does not throw again while reading the
			// configuration.
			DataSpiderEventException exception = prepareExceptionForce(ei);
			// The exception is newly created, so its cause is still unset and initCause cannot
			// fail here.
			exception.initCause(e);
			exception.setErrorType(message("message.dataspider.error.type.unknown"));
			exception.setErrorMessage(e.getMessage());
			processError(ei, exception);
			processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_FAIL, ei.getToken());
		}

		try {
			if (success) {
				ei.finish();
			} else {
				ei.fail();
			}
		} catch (TokenIllegalStateException e) {
			log.error(ei.toString(), e);
			// Spring rolls back a @Transactional method on an Error by default, so a token state
			// failure undoes the data written during the run.
			throw new Error(e);
		}
	}

	/**
	 * エラーをロギングし、可能な対応を行う
	 * 
	 * @param ei
	 * @param e
	 */
	private void processError(EventInstance ei, DataSpiderEventException e) {
		// エラー内容のログをとる
		log.info(e.getErrorType(), e);
		if (e.getErrorMessage() != null) {
			log.info(e.getErrorMessage());
		}
		// エラーデータ、終了ステータスの設定
		saveStatusResult(ei.getProcessInstance(), e);
		// エラーメールの送信
		try {
			// Mail failures are logged and swallowed, so they neither hide the original failure
			// nor stop execute from failing the event instance.
			dataSpiderErrorMailService.send(ei, e);
		} catch (Exception e2) {
			log.error(ei.toString(), e2);
		}
	}

	/**
	 * DataSpiderスクリプトを実行する。 エラーハンドリングは呼び出し元で行う。
	 * 
	 * @param ei
	 * @throws DataSpiderEventException
	 */
	private void dataSpiderExecute(EventInstance ei) throws DataSpiderEventException {
		DataSpiderEventException exception = null;
		ScriptRunnerConnection conn = null;
		ScriptRunnerResult result = null;
		ScriptConfiguration scriptConfig = null;
		try {
			MessageThrowIntermediateEventDetail eventDetail = (MessageThrowIntermediateEventDetail) ei.getEvent()
					.getDetail();
			// Placeholders in the event's script configuration are resolved against the instance's
			// active properties, and only the resolved result is used below.
			scriptConfig = (ScriptConfiguration) BeanPlaceholderUtils.cloneAndApply(
					eventDetail.getScriptConfiguration(), getActiveProperties(ei));
			exception = prepareException(scriptConfig, ei);
			validateConfig(scriptConfig);
			conn = getConnection(scriptConfig);
			ScriptRunnerParam param = getParameter(scriptConfig);
			setDataParameter(scriptConfig, param, ei);
			// The outgoing parameters are recorded before execution, so an error report shows what
			// was sent even if the script fails.
			exception.setSendParam(param.getInput());
			result = conn.execute(param);
			log.debug("ScriptRunner Exit Status: " + result.getExitStatus());
			// The exit status is recorded before the success check, so both the success path and
			// the failure path store it.
			exception.setExitStatus((long) result.getExitStatus());
			if (!result.isSucceeded()) {
				Failure f = result.getFailure();
				if (f != null) {
					if (f.getCause() != null) {
						exception.initCause(f.getCause());
					}
					exception.setFailure(f);
					exception.setErrorMessage(f.toString());
				}
				exception.setErrorType(message("message.dataspider.error.type.scriptRunner"));
				// This throw is caught by the DataSpiderEventException clause below and rethrown
				// unchanged, keeping the type and message set here.
				throw exception;
			}
			exception.setReceiveParam(result.getResultData());
			// Returned data is saved before the status; a conversion error here reaches the
			// DataConversionException clause with result set, so it is reported as a
			// receive-parameter error.
			saveResultData(scriptConfig, result.getResultData(), ei);
			saveStatusResult(ei.getProcessInstance(), exception);
		} catch (DataSpiderEventException e) {
			// 既にセットされているのでそのまま上に投げる
			throw e;
		} catch (InvalidConfigurationException e) {
			exception.initCause(e);
			exception.setErrorType(message("message.dataspider.error.type.config"));
			exception.setErrorMessage(e.getMessage());
			throw exception;
		} catch (ScriptRunnerLoginException e) {
			exception.initCause(e);
			exception.setErrorType(message("message.dataspider.error.type.scriptRunner"));
			exception.setErrorMessage(message("message.dataspider.error.script.login"));
			throw exception;
		} catch (ScriptRunnerException e) {
			exception.initCause(e);
			exception.setErrorType(message("message.dataspider.error.type.scriptRunner"));
			exception.setErrorMessage(e.getMessage());
			throw exception;
		} catch (IOException e) {
			exception.initCause(e);
			exception.setErrorType(message("message.dataspider.error.type.io"));
			exception.setErrorMessage(e.getMessage());
			throw exception;
		} catch (DataConversionException e) {
			exception.initCause(e);
			// A null result means conversion failed while building the send parameters in
			// setDataParameter; a non-null result means it failed in saveResultData after the
			// script ran.
			if (result == null) {
				exception.setErrorType(message("message.dataspider.error.type.sendParameter"));
			} else {
				exception.setErrorType(message("message.dataspider.error.type.receiveParameter"));
			}
			exception.setErrorMessage(e.getMessage());
			throw exception;
		} catch (Exception e) {
			// The holder is null only when the failure came before prepareException, for example
			// when the event detail has another type; a new one is then built from whatever
			// configuration can still be read.
			if (exception == null) {
				if (scriptConfig != null) {
					// ここに来るケースは想定されていないが、可能なかぎり情報を多めに...
					exception = prepareException(scriptConfig, ei);
				} else {
					exception = prepareExceptionForce(ei);
				}
			}
			// initCause throws IllegalStateException when a cause is already set, as after a step
			// following the attachment of the script failure's cause throws.
			if (exception.getCause() == null) {
				exception.initCause(e);
			}
			exception.setErrorType(message("message.dataspider.error.type.unknown"));
			exception.setErrorMessage(e.getMessage());
			throw exception;
		} finally {
			// The connection is closed on every path, and a close failure is only logged so it
			// cannot replace the exception being thrown.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					log.error("error occured while close a ScriptRunnerConnection", e);
				}
			}
		}
	}

	/**
	 * エラーハンドリング用の情報を初期化する
	 * 
	 * @param scriptConfig
	 * @param ei
	 * @return
	 */
	private DataSpiderEventException prepareException(ScriptConfiguration scriptConfig, EventInstance ei) {
		// Copies the ids of the process data items that receive the error text and the exit
		// status; when either is missing, saveStatusResult skips that item.
		DataSpiderEventException exception = new DataSpiderEventException(ei);
		exception.setScriptConfiguration(scriptConfig);
		if (scriptConfig.getReceiveParam() != null) {
			if (scriptConfig.getReceiveParam().getError() != null) {
				exception.setErrorResultDataDefinitionId(scriptConfig.getReceiveParam().getError().getDefinitionId());
			}
			if (scriptConfig.getReceiveParam().getExitStatus() != null) {
				exception.setExitStatusDataDefinitionId(scriptConfig.getReceiveParam().getExitStatus()
						.getDefinitionId());
			}
		}
		return exception;
	}

	/**
	 * エラーハンドリング用の情報を初期化する。例外は発生させずに空のExceptionを生成する。
	 * 
	 * @param ei
	 * @return
	 */
	private DataSpiderEventException prepareExceptionForce(EventInstance ei) {
		// Repeats the configuration lookup with all exceptions swallowed; if it fails, the
		// returned exception has no configuration or data ids, so saveStatusResult writes nothing.
		ScriptConfiguration scriptConfig = null;
		try {
			MessageThrowIntermediateEventDetail eventDetail = (MessageThrowIntermediateEventDetail) ei.getEvent()
					.getDetail();
			scriptConfig = eventDetail.getScriptConfiguration();
			scriptConfig = (ScriptConfiguration) BeanPlaceholderUtils.cloneAndApply(scriptConfig,
					getActiveProperties(ei));
		} catch (Exception e) {
		}
		if (scriptConfig != null) {
			return prepareException(scriptConfig, ei);
		} else {
			return new DataSpiderEventException(ei);
		}
	}

	/**
	 * ScriptConfigをバリデートする。不正検出時には例外を上げる。
	 * 
	 * @param scriptConfig
	 * @throws InvalidConfigurationException
	 */
	@Override
	public void validateConfig(ScriptConfiguration scriptConfig) throws InvalidConfigurationException {
		// Collects every problem as one message line and throws once, so a user sees all missing
		// settings together. For the port, an empty value gives only the required message, "abc"
		// gives notNumber and "70000" gives outOfRange, while "0" passes.
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isEmpty(scriptConfig.getHost())) {
			sb.append(message("message.dataspider.error.config.host.required")).append('\n');
		}
		if (StringUtils.isEmpty(scriptConfig.getPort())) {
			sb.append(message("message.dataspider.error.config.port.required")).append('\n');
		} else {
			try {
				int port = Integer.parseInt(scriptConfig.getPort());
				if (port < 0 || port > 65535) {
					sb.append(message("message.dataspider.error.config.port.outOfRange")).append('\n');
				}
			} catch (NumberFormatException e) {
				sb.append(message("message.dataspider.error.config.port.notNumber")).append('\n');
			}
		}
		if (StringUtils.isEmpty(scriptConfig.getUser())) {
			sb.append(message("message.dataspider.error.config.user.required")).append('\n');
		}
		if (StringUtils.isEmpty(scriptConfig.getPassword())) {
			sb.append(message("message.dataspider.error.config.password.required")).append('\n');
		}
		if (StringUtils.isEmpty(scriptConfig.getServiceName())) {
			sb.append(message("message.dataspider.error.config.serviceName.required")).append('\n');
		}
		if (StringUtils.isEmpty(scriptConfig.getScriptName())) {
			sb.append(message("message.dataspider.error.config.scriptName.required")).append('\n');
		}

		if (sb.length() > 0) {
			throw new InvalidConfigurationException(sb.toString());
		}
	}

	/**
	 * スクリプトランナーと接続する。コネクションが取得できなかったときは例外を上げる。
	 * 
	 * @return
	 * @throws ScriptRunnerException
	 * @throws IOException
	 */
	private ScriptRunnerConnection getConnection(ScriptConfiguration config) throws ScriptRunnerException, IOException {
		ScriptRunnerConnectionManager manager = ScriptRunnerConnectionManager.getInstance();
		ScriptRunnerConnectionFactory factory = manager.createConnectionFactory();
		factory.setHost(config.getHost());
		// validateConfig has already confirmed that the port parses as an integer from 0 to 65535.
		factory.setPort(Integer.parseInt(config.getPort()));
		factory.setUser(config.getUser());
		factory.setPassword(config.getPassword());
		factory.setSSLEnabled(config.isSslEnabled());
		ScriptRunnerConnection conn = factory.newConnection();
		return conn;
	}

	/**
	 * 実行パラメータを取得する。
	 * 
	 * @param config
	 * @return
	 */
	private ScriptRunnerParam getParameter(ScriptConfiguration config) {
		// The script is identified by service name plus script name; the execution options are
		// copied from the configuration as they are.
		ScriptRunnerParam param = new ScriptRunnerParam();
		ScriptPK pk = new ScriptPK(config.getServiceName(), config.getScriptName());
		param.setScriptPK(pk);
		ScriptRunnerOption option = new ScriptRunnerOption();
		option.setType(config.getExecutionType());
		option.setEnableTypeSwitch(config.isEnableTypeSwitch());
		option.setEnableXMLLog(config.isEnableXMLLog());
		option.setLogLevel(config.getLogLevel());
		param.setOption(option);
		return param;
	}

	/**
	 * ProcessInstanceからScriptConfigに記載のパラメータを抜き出し、スクリプトに送る形へと変換する。
	 * 
	 * @param config
	 * @param param
	 * @param ei
	 * @throws DataConversionException
	 */
	private void setDataParameter(ScriptConfiguration config, ScriptRunnerParam param, EventInstance ei)
			throws DataConversionException {
		// Builds the input map keyed by the configured parameter names: the process title as a
		// string, the process id as a BigDecimal and each data item converted by dataMapper.
		// Missing data and conversion failures are gathered and reported together in one
		// DataConversionException, and the input is set on param only when there are no errors. If
		// two entries share a name, the later put replaces the earlier value.
		Map<Long, ProcessDataInstance> dataMap = getInstanceDataIdMap(ei.getProcessInstance());
		Map<String, Object> inputMap = new HashMap<String, Object>();
		DataSpiderParameterContainer params = config.getSendParam();
		StringBuilder errors = new StringBuilder();
		// process title
		if (params.getProcessTitle() != null) {
			inputMap.put(params.getProcessTitle().getName(), ei.getProcessInstance().getTitle());
		}
		// process id
		if (params.getProcessId() != null) {
			// For example, process id 42 is sent as BigDecimal 42.
			inputMap.put(params.getProcessId().getName(), new BigDecimal(ei.getProcessInstance().getId().longValue()));
		}

		// data
		for (DataParameterConfiguration dataConfig : params.getData()) {
			ProcessDataInstance pdi = dataMap.get(dataConfig.getDefinitionId());
			try {
				if (pdi == null) {
					log.warn("data definition (id=" + dataConfig.getDefinitionId() + ") not found");
					ValidationErrorEntry error = new ValidationErrorEntry(
							"message.dataspider.error.conversion.send.dataNotFound");
					error.insertName(dataConfig.getName());
					errors.append(error.getText(messageSource, localeInitializingService.getLocale()));
					errors.append('\n');
					// Skipping here keeps the conversion below from running with a null instance,
					// so in the catch below pdi is never null.
					continue;
				}
				inputMap.put(dataConfig.getName(), dataMapper.toDataSpider(pdi));
			} catch (DataConversionException e) {
				ValidationErrorEntry error = new ValidationErrorEntry("message.dataspider.error.conversion.send",
						pdi.getProcessDataDefinition().getName());
				error.insertName(dataConfig.getName());
				errors.append(error.getText(messageSource, localeInitializingService.getLocale()));
				errors.append('\n');
			}
		}

		if (errors.length() != 0) {
			throw new DataConversionException(errors.toString());
		}

		param.setInput(inputMap);
	}

	/**
	 * スクリプトから返ってきた値を ProcessInstance に保存する。 無効な名前が指定されている場合やデータ型が異なる場合は例外。
	 * 
	 * @param config
	 * @param result
	 * @param ei
	 * @throws DataConversionException
	 */
	private void saveResultData(ScriptConfiguration config, Map<String, Object> result, EventInstance ei)
			throws DataConversionException {

		// Keeps each form's current value when the script returned nothing for it, but validates
		// it anyway. A configured item with no matching form is logged and skipped without an
		// error. If any item fails conversion or validation, the method throws before merging, so
		// no returned value is written; otherwise the whole form map is merged, including
		// unchanged forms.
		ProcessInstance pi = ei.getProcessInstance();
		Map<Long, FormData> dataMap = getFormDataIdMap(pi);
		StringBuilder errors = new StringBuilder();

		// receive data
		DataSpiderParameterContainer params = config.getReceiveParam();
		// Without a receive configuration, nothing is validated or merged.
		if (params == null) {
			return;
		}

		for (DataParameterConfiguration dataConfig : params.getData()) {
			ValidationErrorEntry error = null;
			Object receivedData = result.get(dataConfig.getName());
			FormData form = dataMap.get(dataConfig.getDefinitionId());
			if (form == null) {
				log.warn("data definition (id=" + dataConfig.getDefinitionId() + ") not found");
				continue;
			}
			if (receivedData == null) {
				log.info("result data [" + dataConfig.getName() + "] not found. skipping...");
				error = form.validate();
			} else {
				try {
					dataMapper.fromDataSpider(form, receivedData, dataConfig.getName(), ei.getEvent().getNode()
							.getName());
					error = form.validate();
				} catch (DataConversionException e) {
					log.error(e);
					error = new ValidationErrorEntry("message.dataspider.error.conversion.receive",
							dataConfig.getName());
				}
			}
			if (error != null) {
				error.insertName(form.getName());
				// Each error line is prefixed with the form name, giving lines such as "Amount:
				// message" in the exception text.
				errors.append(form.getName()).append(": ")
						.append(error.getText(messageSource, localeInitializingService.getLocale()));
				errors.append('\n');
			}
		}

		if (errors.length() != 0) {
			throw new DataConversionException(errors.toString());
		}

		// DB save & update ProcessInstance
		processDataService.mergeProcessDataInstances(pi, dataMap);
	}

	/**
	 * 終了ステータス、エラー内容をＤＢに保存する
	 * 
	 * @param pi
	 * @param e
	 */
	private void saveStatusResult(ProcessInstance pi, DataSpiderEventException e) {
		// Writes the exit status only into a DataDecimal item and the error text only into a
		// DataString item; items of other types are left as they are. For an error type "I/O" with
		// message "disk full", the text stored is "I/O" followed by a newline and "disk full". A
		// message without a type, or no error at all, stores an empty string, and a null exit
		// status clears the decimal value.
		Map<Long, FormData> map = new HashMap<Long, FormData>();
		// exit data
		FormData exitStatusData = getSingleFormData(pi, e.getExitStatusDataDefinitionId());
		if (exitStatusData != null) {
			if (exitStatusData instanceof DataDecimal) {
				BigDecimal exitStatus = null;
				if (e.getExitStatus() != null) {
					exitStatus = new BigDecimal(e.getExitStatus().longValue());
				}
				((DataDecimal) exitStatusData).setValue(exitStatus);
				map.put(e.getExitStatusDataDefinitionId(), exitStatusData);
			}
		}
		// error data
		FormData errorData = getSingleFormData(pi, e.getErrorResultDataDefinitionId());
		if (errorData != null) {
			if (errorData instanceof DataString) {
				StringBuilder sb = new StringBuilder();
				if (!StringUtils.isEmpty(e.getErrorType())) {
					sb.append(e.getErrorType());
					if (!StringUtils.isEmpty(e.getErrorMessage())) {
						sb.append('\n').append(e.getErrorMessage());
					}
				}
				((DataString) errorData).setValue(sb.toString());
				map.put(e.getErrorResultDataDefinitionId(), errorData);
			}
		}
		// The service is called only when at least one of the two items was set.
		if (!map.isEmpty()) {
			processDataService.mergeProcessDataInstances(pi, map);
		}
	}

	/**
	 * ProcessInstance に含まれる業務データをデータ定義IDをキーにしたマップで返す。
	 * 
	 * @param pi
	 * @return Long: データ定義のID、 ProcessDataInstance: 業務データ
	 */
	private Map<Long, ProcessDataInstance> getInstanceDataIdMap(ProcessInstance pi) {
		// Keyed by data definition id; if two instances share a definition id, the last one listed
		// wins.
		Map<Long, ProcessDataInstance> dataMap = new HashMap<Long, ProcessDataInstance>();
		for (ProcessDataInstance pdi : processDataService.findProcessDataInstances(pi)) {
			dataMap.put(pdi.getProcessDataDefinition().getId(), pdi);
		}
		return dataMap;
	}

	/**
	 * ProcessDataService にリクエストするラッパ。プリフェッチを意識しなくてよいようにする。
	 * 
	 * @param pi
	 * @return
	 */
	private Map<Long, FormData> getFormDataIdMap(ProcessInstance pi) {
		return processDataService.prepareForIntermediateEventMessageThrowDataSpider(pi);
	}

	/**
	 * 渡されたId に該当するデータを返す。データが存在しなかったときは null を返す。
	 * 
	 * @param pi
	 * @param dataDefinitionId
	 * @return
	 */
	private FormData getSingleFormData(ProcessInstance pi, Long dataDefinitionId) {
		// Fetches the full form map on every call, even for a null id, so saveStatusResult
		// requests it twice. Keys are compared with equals, so a Long id matches by value.
		Map<Long, FormData> map = getFormDataIdMap(pi);
		if (dataDefinitionId == null) {
			return null;
		}
		for (Long id : map.keySet()) {
			if (dataDefinitionId.equals(id)) {
				return map.get(id);
			}
		}
		return null;
	}

	/**
	 * 指定されたプロパティをもとに現在の Locale でメッセージ文字列を取得する
	 * 
	 * @param key
	 * @return
	 */
	private String message(String key) {
		// Shortcut for messages that take no arguments.
		return message(key, null);
	}

	/**
	 * 指定されたプロパティをもとに現在の Locale でメッセージ文字列を取得する
	 * 
	 * @param key
	 * @param args
	 * @return
	 */
	private String message(String key, Object[] args) {
		return messageSource.getMessage(key, args, localeInitializingService.getLocale());
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.pelvirio.bpms.core.event.EventHandler#isAcceptable
	 * (com.pelvirio.bpms.core.model.Event)
	 */
	@Override
	public boolean isAcceptable(Event event) {
		// appresso向け以外
		if (!"zenlatix".equals(qbpmConfiguration.getProfile())) {
			// Handles events only under the "zenlatix" profile.
			return false;
		}

		// IntermediateEventMessageThrowではない
		if (event == null || event.getEventType() != Event.Type.INTERMEDIATE_EVENT_MESSAGE_THROW) {
			// A null event is rejected here before its detail is read.
			return false;
		}
		// MessageThrowIntermediateEventDetail ではない
		if (!(event.getDetail() instanceof MessageThrowIntermediateEventDetail)) {
			// instanceof is false for a null detail, so the cast below always has a detail of the
			// right type.
			return false;
		}
		// DataSpider
		if (((MessageThrowIntermediateEventDetail) event.getDetail()).getMessageType() == MessageThrowIntermediateEventDetail.MessageType.DATA_SPIDER) {
			return true;
		}

		return false;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.pelvirio.bpms.core.event.AbstractEventHandler#getHandlerClass()
	 */
	@Override
	public Class getHandlerClass() {
		// Reports the implementation class itself rather than the interface.
		return IntermediateEventMessageThrowDataSpiderServiceImpl.class;
	}

}
