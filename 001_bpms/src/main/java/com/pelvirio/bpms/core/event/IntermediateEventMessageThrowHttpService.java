/*
 * Sends an HTTP message-throw intermediate event as a multipart POST, built from the process
 * instance and the process data visible at the event's node. execute checks the event with
 * isAcceptable, logs the start and runs httpExecute. It then finishes or fails the event instance
 * depending on whether an exception escaped, and a failure also triggers an error mail.
 * httpExecute takes the event's HttpSendConfiguration, or builds one with convertConfig when none
 * is stored, resolves placeholders in the URL and names, turns data values into string or file
 * parts, posts them and deletes the temporary files it wrote.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.log.ProcessLogType;
import com.pelvirio.bpms.core.log.ProcessLogger;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.event.DataParameterConfiguration;
import com.pelvirio.bpms.core.model.event.HttpSendConfiguration;
import com.pelvirio.bpms.core.model.event.MessageThrowIntermediateEventDetail;
import com.pelvirio.bpms.core.model.event.ParameterContainer;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceFile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.model.processdata.InstanceList;
import com.pelvirio.bpms.core.model.processdata.InstanceMultipleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceQuser;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceSingleSelect;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.model.processdata.UploadFile;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.mail.EmailService;
import com.pelvirio.bpms.util.BeanPlaceholderUtils;
import com.pelvirio.bpms.web.FilePart;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpResponseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 中間イベント、メッセージスロー、HTTP送信処理
 * 
 */
@Component
@Scope("singleton")
public class IntermediateEventMessageThrowHttpService extends AbstractEventHandler {
	
	private static final Log log = 
			LogFactory.getLog(IntermediateEventMessageThrowHttpService.class);
	
	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private ProcessLogger processLogger;
	
	@Autowired
	private FileRepository fileRepository;
	
	/**
	 * Used only when httpExecute throws; runtime failures it raises are logged and swallowed so
	 * the event instance is still failed.
	 */
	@Autowired
	private IntermediateEventErrorMailService intermediateEventErrorMailService;
	
	@Autowired
	private EmailService emailService;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(EventInstance ei) {
		// An unsuitable event is rejected before any logging, so neither finish nor fail is called
		// on it.
		if (!isAcceptable(ei.getEvent())) {
			throw new IllegalArgumentException("Event is not suitable type :" + ei.getEvent().getEventType());
		}
		
		processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_START, ei.getToken());
		
		if(log.isInfoEnabled()) {
			log.info(ei.toString() + " execute");
		}
		
		// Decides between finish and fail below. Any exception from httpExecute, including a
		// non-200 response, sets it false and is not passed on to the caller.
		boolean success = true;
		try {
			httpExecute(ei);
			processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_FINISH, ei.getToken());
		}
		catch(Exception e) {
			success = false;
			if(log.isWarnEnabled()) {
				log.warn(ei.toString(), e);
			}
			processLogger.log(ProcessLogType.EVENT_INSTANCE_INTERMEDIATE_FAIL, ei.getToken());
			//エラーメール送信処理
			try {
				// Mail errors are caught on their own so a broken mail send cannot keep the
				// instance from being marked failed.
				this.intermediateEventErrorMailService.sendMessageThrow(ei, e);
			}
			catch(RuntimeException e2) {
				if(log.isWarnEnabled()) {
					log.warn(ei.toString(), e2);
				}
			}
		}
		
		try {
			if(success) {
				ei.finish();
			}
			else {
				ei.fail();
			}
		} 
		catch (TokenIllegalStateException e) {
			log.error(ei.toString(), e);
			// A token state error is rethrown as an Error so it passes through callers that catch
			// only Exception.
			throw new Error(e);
		}
	}

	private void httpExecute(final EventInstance ei) throws IOException {
		ProcessInstance pi = ei.getProcessInstance();
		// The cast relies on the isAcceptable check in execute, which requires this detail type.
		MessageThrowIntermediateEventDetail detail = (MessageThrowIntermediateEventDetail)ei.getEvent().getDetail();
		HttpSendConfiguration config = detail.getHttpSendConfiguration();
		
		// With no stored configuration, convertConfig derives the URL and default parameter names
		// from the event detail and the node's readable data.
		if(config == null) {
			config = convertConfig(ei.getEvent());
		}
		
		String url = BeanPlaceholderUtils.replace(config.getUrl(), getActiveProperties(ei));

		ParameterContainer send = config.getSendParam();
		// Keyed by process data definition id so each data instance below finds its configuration
		// in one lookup; a later entry with the same id replaces an earlier one.
		Map<Long, DataParameterConfiguration> dataNames = new HashMap<Long, DataParameterConfiguration>();
		
		for(DataParameterConfiguration dc : send.getData()) {
			dataNames.put(dc.getDefinitionId(),
					(DataParameterConfiguration)BeanPlaceholderUtils.cloneAndApply(dc, getActiveProperties(ei)));
		}
		
		List<Part> parts = new LinkedList<Part>();
		List<File> tempFiles = new LinkedList<File>();
		
		// The process id part is sent only when a name is configured and stays non-empty after
		// placeholder replacement and trimming; a name resolving to "  " is dropped.
		String pidParamName = null;
		if(send.getProcessId() != null) {
			if(send.getProcessId().getName() != null) {
				pidParamName = BeanPlaceholderUtils.replace(send.getProcessId().getName(), getActiveProperties(ei));
				pidParamName = pidParamName.trim();
			}
		}
		if(!StringUtils.isEmpty(pidParamName)) {
			parts.add(new StringPart(pidParamName, pi.getId().toString()));
		}
		
		String titleParamName = null;
		if(send.getProcessTitle() != null) {
			if(send.getProcessTitle().getName() != null) {
				titleParamName = BeanPlaceholderUtils.replace(send.getProcessTitle().getName(), getActiveProperties(ei));
				titleParamName = titleParamName.trim();
			}
		}
		
		// The title part needs both a non-null title and a non-empty resolved name.
		if(pi.getTitle() != null) {
			if(!StringUtils.isEmpty(titleParamName)) {
				parts.add(new StringPart(titleParamName, pi.getTitle(), "UTF-8"));
			}
		}
		
		// Only instances with a configuration entry are sent, and a null value yields no part,
		// even though normalize has already run on its configuration.
		for(ProcessDataInstance dataInstance : processDataService.findProcessDataInstances(pi, ei.getEvent().getNode())) {
			Long pddid = dataInstance.getProcessDataDefinition().getId();
			DataParameterConfiguration paramConfig = dataNames.get(pddid);
			
			if(paramConfig == null) {
				continue;
			}
			
			paramConfig.normalize();
			
			if(dataInstance.getValue() == null) {
				continue;
			}
			
			// Types with several fields take their part names from getName; the others send one
			// part under paramConfig.getName() and send nothing when that name is null.
			switch(dataInstance.getDataType()) {
			case SINGLE_SELECT:
			{
				InstanceSingleSelect singleSelect = (InstanceSingleSelect)dataInstance;
				SelectItem selectItem = singleSelect.getValueForView();
				// With name "data[3]" and no name1 or name2, the id goes out as "data[3].input"
				// and the value as "data[3].value".
				String inputParam = getName(paramConfig, 1, ".input");
				String valueParam = getName(paramConfig, 2, ".value");
				
				if(inputParam != null) {
					parts.add(new StringPart(inputParam, selectItem.getIdString(), "UTF-8"));
				}
				if(valueParam != null) {
					parts.add(new StringPart(valueParam, selectItem.getValue(), "UTF-8"));
				}
				break;
			}
			case MULTIPLE_SELECT:
			{
				InstanceMultipleSelect multipleSelect = (InstanceMultipleSelect)dataInstance;
				String idParam = getName(paramConfig, 1, ".selects");
				String valueParam = getName(paramConfig, 2, ".values");
				
				// Each selected item adds its own parts under the same names, so the receiver sees
				// a multi-valued parameter.
				for(SelectItem selectItem : multipleSelect.getValueForView()) {
					if(idParam != null) {
						parts.add(new StringPart(idParam, selectItem.getIdString(), "UTF-8"));
					}
					if(valueParam != null) {
						parts.add(new StringPart(valueParam, selectItem.getValue(), "UTF-8"));
					}
				}
				break;
			}
			case FILE:
				if(paramConfig.getName() == null) {
					break;
				}
				InstanceFile instanceFile = (InstanceFile)dataInstance;
				
				try {
					// FilePart reads from a File, so the stream is first copied to a temp file.
					// The file is removed after the request is sent. If the copy fails, it is logged
					// and the request goes out without this file.
					File file = java.io.File.createTempFile(UploadFile.class.getCanonicalName(), "");
					tempFiles.add(file);
					// The file is already in tempFiles when the stream opens, so it is deleted
					// after the post even if the copy fails.
					FileOutputStream output = new FileOutputStream(file);
					BufferedInputStream input = null;
					try {
						input = new BufferedInputStream(instanceFile.getValueInputStream());
						byte[] buf = new byte[256];
						int len; 
						while((len = input.read(buf)) != -1) {
							output.write(buf, 0, len);
						}
						input.close();
						output.close();
					}
					finally {
						IOUtils.closeQuietly(input);
						IOUtils.closeQuietly(output);
					}
					
					UploadFile uploadFile = instanceFile.getValue();
					
					FilePart part = new FilePart(paramConfig.getName(), 
							uploadFile.getFileName(), 
							file, 
							uploadFile.getContentType(), 
							null);
					parts.add(part);
				} 
				catch (IOException e) {
					if(log.isWarnEnabled()) {
						log.warn(e.getMessage(), e);
					}
				}
				break;
			case CURRENCY:
				if(paramConfig.getName() == null) {
					break;
				}
				// The raw value's toString is sent, not a formatted display value.
				StringPart part = new StringPart(paramConfig.getName(), dataInstance.getValue().toString(), "UTF-8");
				parts.add(part);
				break;
			case QUSER:
				InstanceQuser iQuser = (InstanceQuser)dataInstance;
				// With only name "data[5]" set, the parts are "data[5].id", "data[5].email" and
				// "data[5].name".
				String idParam = getName(paramConfig, 1, ".id");
				String emailParam = getName(paramConfig, 2, ".email");
				String nameParam = getName(paramConfig, 3, ".name");
				
				if(idParam != null) {
					parts.add(new StringPart(idParam, iQuser.getValue().getId().toString(), "UTF-8"));
				}
				if(emailParam != null) {
					parts.add(new StringPart(emailParam, iQuser.getValue().getEmail(), "UTF-8"));
				}
				if(nameParam != null) {
					parts.add(new StringPart(nameParam, iQuser.getValue().getName(), "UTF-8"));
				}
				break;
			case SELECT:
				InstanceSelect select = (InstanceSelect)dataInstance;
				String valueParam = getName(paramConfig, 1, ".input");
				String displayParam = getName(paramConfig, 2, ".value");
				
				// Checkbox forms switch to the plural suffixes that MULTIPLE_SELECT uses, so both
				// send lists under the same default names.
				if(select.getProcessDataDefinition().getFormType() == ProcessDataDefinition.FormType.CHECKBOX) {
					valueParam = getName(paramConfig, 1, ".selects");
					displayParam = getName(paramConfig, 2, ".values");
				}
				
				for(Item item : select.getValue().values()) {
					if(valueParam != null) {
						// Reuses the part variable declared in the CURRENCY case, since all cases
						// of the switch share one scope.
						part = new StringPart(valueParam, item.getValue(), "UTF-8");
						parts.add(part);
					}
					if(displayParam != null) {
						part = new StringPart(displayParam, item.getDisplay(), "UTF-8");
						parts.add(part);
					}
				}
				break;
			case DECIMAL:
				if(paramConfig.getName() == null) {
					break;
				}
				// The definition's DecimalDetail formats the value, so the text follows its format
				// rather than BigDecimal.toString.
				DecimalDetail decimalDetail = (DecimalDetail)dataInstance.getProcessDataDefinition().getDetail();
				part = new StringPart(paramConfig.getName(), 
						decimalDetail.format((BigDecimal)dataInstance.getValue()), "UTF-8");
				parts.add(part);
				break;
			case LIST:
				if(paramConfig.getName() == null) {
					break;
				}
				part = new StringPart(paramConfig.getName(), ((InstanceList)dataInstance).getValue(), "UTF-8");
				parts.add(part);
				break;
			case FILE2:
				if(paramConfig.getName() == null) {
					break;
				}
				InstanceFile2 instanceFile2 = (InstanceFile2)dataInstance;
				// Each Qfile becomes a separate part under the same name; a failed copy is logged
				// and only that file is left out.
				for(Qfile qfile : instanceFile2.getValue()) {
					File file = null;
					InputStream input = null;
					OutputStream output = null;
					try {
						file = File.createTempFile(IntermediateEventMessageThrowHttpService.class.toString(), "tmp");
						input = fileRepository.getFile(qfile);
						output = FileUtils.openOutputStream(file);
						IOUtils.copy(input, output);
						FilePart filePart = new FilePart(paramConfig.getName(), 
								qfile.getName(), 
								file, 
								qfile.getContentType(), 
								null);
						parts.add(filePart);
					}
					catch(IOException e) {
						if(log.isWarnEnabled()) {
							log.warn(e.getMessage(), e);
						}
					}
					finally {
						IOUtils.closeQuietly(input);
						IOUtils.closeQuietly(output);
						// Added in finally so a partly written file is still deleted after the
						// post.
						if(file != null) {
							tempFiles.add(file);
						}
					}
				}
				break;
			default:
				if(paramConfig.getName() == null) {
					break;
				}
				// Other types send their view value, which must be non-null here or toString
				// throws.
				part = new StringPart(paramConfig.getName(), dataInstance.getValueForView().toString(), "UTF-8");
				parts.add(part);
			}
		}
		
		// Parts go out in the order they were added above.
		PostMethod post = new PostMethod(url);
		final MultipartRequestEntity requestEntity = 
			      new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), post.getParams());
		post.setRequestEntity(requestEntity);
		// The header comes from the entity so it carries the multipart boundary that separates the
		// parts.
		post.addRequestHeader("Content-Type", requestEntity.getContentType());
		
		try {
			HttpClient client = new HttpClient();
			// Transport failures throw IOException here and reach execute, which fails the event
			// instance.
			int status = client.executeMethod(post);
			String response = post.getResponseBodyAsString();
			// Only exactly 200 counts as success; any other status, including other 2xx codes,
			// throws with the response body as the message.
			if(status != 200) {
				throw new HttpResponseException(status, response);
			}
			
			if(log.isInfoEnabled()) {
				log.info("Status:" + status);
				log.info(response);
			}
		}
		finally {
			// Runs whether the post succeeded or threw; the result of each delete is not checked.
			post.releaseConnection();
			for(File tempFile : tempFiles) {
				tempFile.delete();
			}
		}
	}
	
	/**
	 * 定義済みの名前を取得する、未定義時は基本名に接尾辞を付与した名前を返す
	 * @param config
	 * @param index 1から始まるインデックス
	 * @param suffix 未定義時の基本名の後に付与する名前
	 * @return name, null可能性あり
	 */
	private String getName(DataParameterConfiguration config, int index, String suffix) {
		// Only 1 to 3 map to name1 to name3; anything else throws.
		if(index <= 0 || index > 3) {
			throw new IllegalArgumentException();
		}
		
		String name = null;
		switch(index) {
		case 1:
			name = config.getName1();
			break;
		case 2:
			name = config.getName2();
			break;
		case 3:
			name = config.getName3();
			break;
		}
		
		// An explicit name wins, otherwise base name plus suffix, otherwise null, which callers
		// treat as "do not send". With name1 empty, name "data[2]" and suffix ".input" the result
		// is "data[2].input"; with both empty it is null.
		if(StringUtils.isNotEmpty(name)) {
			return name;
		}
		else {
			if(StringUtils.isNotEmpty(config.getName())) {
				return config.getName() + suffix;
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * 従来形式からもろもろ変換処理
	 * @param event
	 * @return 変換後の設定
	 */
	public HttpSendConfiguration convertConfig(Event event) {
		
		// Builds fixed names: "processInstanceId" for the id, "title" for the title, and one entry
		// per readable data definition.
		HttpSendConfiguration config = new HttpSendConfiguration();
		MessageThrowIntermediateEventDetail detail = (MessageThrowIntermediateEventDetail)event.getDetail();
		config.setUrl(detail.getUrl());
		
		ParameterContainer send = config.getSendParam();
		send.setProcessId(new DataParameterConfiguration("processInstanceId"));
		send.setProcessTitle(new DataParameterConfiguration("title"));
		
		for(ProcessDataAccessibility pda : event.getNode().getProcessDataAccessibilities()) {
			if(pda.getAccessibility().isReadable()) {
				ProcessDataDefinition dataDef = pda.getProcessDataDefinition();
				
				Long number = dataDef.getProcessDataDefinitionNumber();
				// Number 4 gives "data[4]"; a FILE or FILE2 becomes "data[4].upload", a plain type
				// "data[4].input", and select and user types keep "data[4]" so getName can append
				// their per-field suffixes.
				String prefix = String.format("data[%d]", number);
				
				String name = prefix;
				switch(dataDef.getDataType()) {
				case SINGLE_SELECT:
				case MULTIPLE_SELECT:
				case QUSER:
				case SELECT:
					break;
				case FILE:
				case FILE2:
					name += ".upload";
					break;
				default:
					name += ".input";
					break;
				}
				
				// Entries are keyed later by this definition id, matching the lookup in
				// httpExecute.
				send.getData().add(new DataParameterConfiguration(dataDef.getId(), name));
			}
		}
		return config;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAcceptable(Event event) {
		// All three checks must pass: the message-throw type, the detail class and the HTTP
		// message type.
		if(event == null || event.getEventType() != Event.Type.INTERMEDIATE_EVENT_MESSAGE_THROW) {
			return false;
		}
		if(!(event.getDetail() instanceof MessageThrowIntermediateEventDetail)) {
			return false;
		}
		if(((MessageThrowIntermediateEventDetail)event.getDetail()).getMessageType()
				== MessageThrowIntermediateEventDetail.MessageType.HTTP) {
			return true;
		}
		return false;
	}

	@Override
	public Class getHandlerClass() {
		// Returns this class itself, with no subclass or proxy variant.
		return IntermediateEventMessageThrowHttpService.class;
	}
}
