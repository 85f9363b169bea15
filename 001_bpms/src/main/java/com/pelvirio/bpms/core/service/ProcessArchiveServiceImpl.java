/*
 * Exports a process model and its activity form designs as a binary archive, and imports such an
 * archive as a new process model. On export, binaryArchive loads the model and its form designs
 * and drops the CUSTOM designs. It then has initializeProcessModel clear the data definition flags
 * and move node numbers, and the form designs that refer to them, onto temporary numbers before
 * FileArchiver writes the archive. On import, binaryExpand reads and validates an archive, and
 * parseGroups and parseUsers list every group and user id the model refers to. persist then takes
 * GroupInfo and UserInfo lists carrying original and mapped ids, rewrites those ids through rules,
 * actions and triggers, renumbers data definitions, registers a new model and stores the forms.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.archiver.AllocationRuleArchiver;
import com.pelvirio.bpms.archiver.TimeLimitActionParser;
import com.pelvirio.bpms.archiver.file.FileArchiver;
import com.pelvirio.bpms.archiver.file.GroupInfo;
import com.pelvirio.bpms.archiver.file.UserInfo;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessArchive;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.ProcessTrigger;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.core.model.allocation.AllocationRule;
import com.pelvirio.bpms.core.model.allocation.ContainerRule;
import com.pelvirio.bpms.core.model.allocation.DesignationByGroupRule;
import com.pelvirio.bpms.core.model.allocation.DesignationByUserRule;
import com.pelvirio.bpms.core.model.allocation.RootAllocationRule;
import com.pelvirio.bpms.core.model.timelimit.action.Action;
import com.pelvirio.bpms.core.model.timelimit.action.ActionContainer;
import com.pelvirio.bpms.core.model.timelimit.action.MailAction;
import com.pelvirio.bpms.core.model.trigger.Mail;
import com.pelvirio.bpms.core.model.trigger.MailTo;
import com.pelvirio.bpms.core.model.trigger.TriggerAction;
import com.pelvirio.bpms.core.validator.InvalidModelException;
import com.pelvirio.bpms.core.validator.ModelValidatorFactory;
import com.pelvirio.bpms.core.versionup.ActivityFormDesignConverter;
import com.pelvirio.bpms.core.versionup.ConverterTo32;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own beyond the injected collaborators, so each call works only on the
 * model and lists passed in or loaded.
 */
public class ProcessArchiveServiceImpl implements ProcessArchiveService {

	@Autowired
	private ProcessModelService processModelService;
	@Autowired
	private AllocationRuleArchiver allocationRuleArchiver;
	@Autowired
	private TimeLimitActionParser timeLimitActionParser;
	@Autowired
	private ActivityFormDesignDao activityFormDesignDao;
	@Autowired
	private ModelValidatorFactory modelValidatorFactory;
	@Autowired
	private FileArchiver fileArchiver;
	@Autowired
	private MessageSource messageSource;
	@Autowired
	private ActivityFormDesignConverter activityFormDesignConverter;

	/**
	 * The result stream comes from FileArchiver; the model and the filtered design list are
	 * changed in memory first, so the archive holds temporary node numbers rather than the stored
	 * ones.
	 */
	@Transactional(readOnly = true)
	public InputStream binaryArchive(long processModelId)
			throws ParseException, IOException {
		ProcessModel processModel = processModelService
				.findProcessModelAndGraphEntities(processModelId);
		List<ActivityFormDesign> list = activityFormDesignDao
				.findByProcessModel(processModel);
		// The iterator is used so CUSTOM designs can be removed while looping; removing through
		// the list inside a for-each would throw ConcurrentModificationException.
		for (Iterator<ActivityFormDesign> iterator = list.iterator(); iterator
				.hasNext();) {
			ActivityFormDesign design = iterator.next();
			if (design.getType() == ActivityFormDesign.Type.CUSTOM) {
				iterator.remove();
			}
		}
		// Must run after the CUSTOM filter, so only the designs that are archived get their node
		// references remapped.
		this.initializeProcessModel(processModel, list);
		return this.fileArchiver.binaryArchive(new ProcessArchive(processModel,
				list));
	}

	/**
	 * Resets every data definition to not activated and not marked for deletion. It then swaps
	 * node numbers for temporary ones and repoints the form designs in the list to match, so the
	 * model and the list stay consistent.
	 */
	@Transactional
	public void initializeProcessModel(ProcessModel processModel,
			List<ActivityFormDesign> list) {
		for (ProcessDataDefinition pdd : processModel
				.getProcessDataDefinitions()) {
			pdd.setActivated(false);
			pdd.setWillDelete(Boolean.FALSE);
		}
		// The map runs from old number to temporary number and is the only link between node
		// numbers and form design references at this point.
		Map<Long, Long> temporalNumbers = temporalizeNodeNumber(processModel);
		this.temporalizeActivityFormDesign(list, temporalNumbers);
	}

	/**
	 * Checked IO and parse failures are wrapped in RuntimeException, while InvalidModelException
	 * from validation reaches the caller unchanged.
	 */
	public ProcessArchive binaryExpand(File file) throws InvalidModelException {
		try {
			InputStream in = new FileInputStream(file);
			try {
				ProcessArchive archive = fileArchiver.binaryExpand(in);
				ProcessModel processModel = archive.getProcessModel();
				// If validation throws, setValid is skipped and the finally block still closes the
				// stream.
				this.modelValidatorFactory.create().validate(processModel, true);
				processModel.setValid(true);
				return archive;
			} finally {
				in.close();
			}
		} catch (FileNotFoundException fne) {
			throw new RuntimeException(fne);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} catch (ParseException pe) {
			throw new RuntimeException(pe);
		}
	}

	@Transactional
	public ProcessModel persist(Quser quser, ProcessArchive archive,
			List<GroupInfo> groupInfos, List<UserInfo> userInfos)
			throws ParseException, InvalidModelException {
		ProcessModel am = archive.getProcessModel();
		// Ids absent from these maps are left as they are in the rewrites below; a repeated
		// original id keeps the mapped id of the last entry put.
		Map<Long, Long> groupMap = new HashMap<Long, Long>();
		for (GroupInfo groupInfo : groupInfos) {
			groupMap.put(groupInfo.getOriginalId(), groupInfo.getMappedId());
		}
		Map<Long, Long> userMap = new HashMap<Long, Long>();
		for (UserInfo userInfo : userInfos) {
			userMap.put(userInfo.getOriginalId(), userInfo.getMappedId());
		}
		// Each root rule is rewritten in place and then marshalled back into the swimlane, so the
		// stored rule text carries the mapped ids.
		for (Swimlane swimlane : am.getSwimlanes()) {
			RootAllocationRule rule = swimlane.getRootAllocationRule();
			this.rewriteGroupsOfAllocationRule(rule, groupMap);
			this.rewriteUsersOfAllocationRule(rule, userMap);
			swimlane.setAllocationRule(this.allocationRuleArchiver
					.marshal(rule));
		}
		// Time-limit actions are remarshalled and node numbers reset only for activity nodes,
		// while trigger recipients are rewritten for every node type.
		for (Node node : am.getNodes()) {
			if (node.getNodeType() == Node.Type.ACTIVITY) {
				Activity activity = node.getActivity();
				ActionContainer container = activity.getActions();
				if (container != null && container.getActions() != null) {
					this.rewriteGroupsOfAction(container, groupMap);
					activity.setTimeLimitAction(this.timeLimitActionParser
							.marshal(container));
				}
				// 以降ノード番号の再設定
				node.resetNodeNumber();
			}
			// トリガーの上書き
			if (node.getProcessTriggers() != null) {
				for (ProcessTrigger pt : node.getProcessTriggers()) {
					rewriteGroupsOfTrigger(pt, groupMap);
				}
			}
		}

		// プロセスデータ定義番号順を整えなおす
		Map<Long, ProcessDataDefinition> pddNumberMap = this
				.resetPddNumber(am);
		// バージョンアップ処理
		ConverterTo32.convertProcessModel(am);

		// プロセスモデルを登録する
		ProcessModelInfo orgInfo = am.getProcessModelInfo();

		// A null view priority is stored as 0; this call creates the new model whose info and id
		// replace the archived ones below.
		ProcessModel am2 = this.processModelService.persistProcessModelInfo(
				quser, orgInfo.getName(), orgInfo.getCategory(),
				(orgInfo.getViewPriority() == null) ? 0 : orgInfo
						.getViewPriority(), orgInfo.getNote());

		// プロセスモデルに採番された情報を上書きする
		am.setProcessModelInfo(am2.getProcessModelInfo());
		// With the id of the new model and version -1, the following merge writes the archived
		// content into that new model.
		am.setId(am2.getId());
		// バージョン番号をクリア（新規登録のため）
		am.setVersion(-1L);

		// プロセスモデルをマージする
		am = this.processModelService.mergeProcessModel(quser,
				am2.getId(), am);

		// アクティビティフォーム定義の登録
		this.persistActivityForms(archive, am, pddNumberMap);
		// The returned model is the merged result, not the archived instance that was changed
		// above.
		return am;
	}

	/**
	 * Sorts the definitions in place and takes the number of the last one plus one, floored at 0,
	 * as the next free number. If the list is empty, numbering starts at 0.
	 */
	private Map<Long, ProcessDataDefinition> resetPddNumber(ProcessModel am) {
		// プロセスデータ定義の番号をリセットする
		long sequence = 0L;
		if (am.getProcessDataDefinitions().size() > 0) {
			Collections.sort(am.getProcessDataDefinitions());
			List<ProcessDataDefinition> pdds = am.getProcessDataDefinitions();
			// Example: if the last definition after sorting has number 4, the sequence starts at
			// 5.
			sequence = pdds.get(pdds.size() - 1).getProcessDataDefinitionNumber();
			sequence = sequence + 1;
			sequence = Math.max(sequence, 0);
		}
		// 未採番のプロセスデータ定義に番号を振る
		Map<Long, ProcessDataDefinition> pddNumberMap = new HashMap<Long, ProcessDataDefinition>();
		for (ProcessDataDefinition pdd : am.getProcessDataDefinitions()) {
			// The key is the number before any reassignment, so persistActivityForms can map an
			// archived number to the definition that now holds it; a repeated old number keeps
			// only the later definition.
			pddNumberMap.put(pdd.getProcessDataDefinitionNumber(), pdd);
			if (!pdd.isNumberAllocated()) {
				// Continuing the example, two definitions without an allocated number receive 5
				// and 6, leaving the sequence at 7.
				pdd.setProcessDataDefinitionNumber(sequence++);
			}
			pdd.setActivated(false);
		}
		// シーケンス番号を調整
		if (am.getPddNumberSequence() == null
				|| am.getPddNumberSequence() < sequence) {
			// The model sequence is only raised, never lowered: a stored 10 stays 10, and null or
			// 3 becomes 7.
			am.setPddNumberSequence(sequence);
		}
		return pddNumberMap;
	}

	/**
	 * Nothing is stored when the archive has no designs; CollectionUtils treats a null list as
	 * empty here.
	 */
	private void persistActivityForms(ProcessArchive archive, ProcessModel am,
			Map<Long, ProcessDataDefinition> pddNumberMap) throws ParseException {
		if (!CollectionUtils
				.isNotEmpty(archive.getActivityFormDesigns())) {
			return;
		}
		ActivityFormDesign commonCustomDesign = null;
		ActivityFormDesign commonHtmlDesign = null;
		// Designs with a null node number are the common forms. If several share a type, the last
		// one seen is kept, and types other than CUSTOM and HTML are ignored.
		for (ActivityFormDesign design : archive.getActivityFormDesigns()) {
			if (design.getNodeNumber() != null) {
				continue;
			}
			switch (design.getType()) {
			case CUSTOM:
				commonCustomDesign = design;
				break;
			case HTML:
				commonHtmlDesign = design;
				break;
			}
		}
		// A common CUSTOM form is converted only when there is no common HTML form. Its data
		// definition numbers are first rewritten from archived to current values, for example 3 to
		// 7 for a definition newly numbered 7.
		if (commonHtmlDesign == null && commonCustomDesign != null) {
			// プロセスデータ定義番号が振り直されたので、replaceしてから変換
			for (Map.Entry<Long, ProcessDataDefinition> entry : pddNumberMap
					.entrySet()) {
				commonCustomDesign.replaceProcessDataDefinitionNumber(entry
						.getKey(), entry.getValue()
						.getProcessDataDefinitionNumber());
			}
			try {
				activityFormDesignConverter.convert(am, commonCustomDesign);
			} catch (TransformerException e) {
				// The transformer failure is rethrown as the ParseException this method declares.
				throw new ParseException(e);
			}
		}
		// When a common HTML form exists, every HTML design is persisted, node-specific ones
		// included; CUSTOM designs are not stored.
		if (commonHtmlDesign != null) {
			for (ActivityFormDesign design : archive.getActivityFormDesigns()) {
				if (design.getType() != ActivityFormDesign.Type.HTML) {
					continue;
				}
				this.activityFormDesignDao.persist(design);
			}
		}
	}

	/**
	 * Gathers group ids from swimlane group designations, activity time-limit mail addresses and
	 * trigger mail recipients. The TreeMap keeps one GroupInfo per original id and returns the
	 * list in ascending id order.
	 */
	public List<GroupInfo> parseGroups(ProcessModel am) throws ParseException {
		Map<Long, GroupInfo> groups = new TreeMap<Long, GroupInfo>();
		for (Swimlane swimlane : am.getSwimlanes()) {
			this.parseAllocationRule(swimlane, groups);
		}
		for (Node node : am.getNodes()) {
			if (node.getNodeType() == Node.Type.ACTIVITY) {
				Activity activity = node.getActivity();
				ActionContainer actions = activity.getActions();
				if (actions != null && actions.getActions() != null) {
					for (Action action : actions.getActions()) {
						this.parseAction(node, action, groups);
					}
				}
			}
			for (ProcessTrigger trigger : node.getProcessTriggers()) {
				if (trigger.getActionList() != null) {
					for (TriggerAction action : trigger.getActionList()) {
						this.parseTriggerAction(node, action, groups);
					}
				}
			}
		}
		List<GroupInfo> groupList = new ArrayList<GroupInfo>();
		for (GroupInfo info : groups.values()) {
			groupList.add(info);
		}
		return groupList;
	}

	/**
	 * Only MailAction entries are considered, and each address adds a localized description naming
	 * the node.
	 */
	private void parseAction(Node node, Action action,
			Map<Long, GroupInfo> groups) {
		if (action instanceof MailAction) {
			Locale locale = QbpmConfiguration.getLocale();
			MailAction mailAction = (MailAction) action;
			for (MailAction.Address address : mailAction.getAddresses()) {
				long id = address.getGroupId();
				GroupInfo info = this.getGroupInfo(id, groups);
				info.addDescription(this.messageSource.getMessage(
						"archiver.activity.mail.notify",
						new String[] { node.getName() }, locale));
			}
		}
	}

	/**
	 * The message key depends on where the trigger sits: activity nodes use the activity text, all
	 * other node types the event text.
	 */
	private void parseTriggerAction(Node node, TriggerAction action,
			Map<Long, GroupInfo> groups) {
		if (action instanceof Mail) {
			Locale locale = QbpmConfiguration.getLocale();
			Mail mail = (Mail) action;
			long id = mail.getMailTo().getToQgroupId();
			GroupInfo info = this.getGroupInfo(id, groups);
			if (node.getNodeType() == Node.Type.ACTIVITY) {
				info.addDescription(this.messageSource.getMessage(
						"archiver.activity.mail.notify",
						new String[] { node.getName() }, locale));
			} else {
				info.addDescription(this.messageSource.getMessage(
						"archiver.event.mail.notify",
						new String[] { node.getName() }, locale));
			}
		}
	}

	/**
	 * For each group designation found in the swimlane, all six swimlane texts are built. The
	 * three of the matching kind (leader or member) are passed with the exact variant first. For
	 * example, a leader rule with descendant groups passes the subgroup leader text, then the
	 * group leader text, then the all-leader text.
	 */
	private void parseAllocationRule(Swimlane swimlane,
			Map<Long, GroupInfo> groups) throws NoSuchMessageException,
			ParseException {
		Locale locale = QbpmConfiguration.getLocale();
		String[] swimlaneParam = new String[] { swimlane.getName() };
		for (DesignationByGroupRule groupRule : swimlane
				.findAllocationRules(DesignationByGroupRule.class)) {
			long id = groupRule.getQgroupId();
			GroupInfo info = this.getGroupInfo(id, groups);
			String descL = this.messageSource .getMessage("archiver.swimlane.assign.groupleader", swimlaneParam, locale);
			String descSL = this.messageSource .getMessage("archiver.swimlane.assign.subgroupleader",	swimlaneParam, locale);
			String descAL = this.messageSource .getMessage("archiver.swimlane.assign.allleader", swimlaneParam, locale);
			String descM = this.messageSource .getMessage("archiver.swimlane.assign.group", swimlaneParam, locale);
			String descSM = this.messageSource .getMessage("archiver.swimlane.assign.subgroup", swimlaneParam, locale);
			String descAM = this.messageSource .getMessage("archiver.swimlane.assign.all", swimlaneParam, locale);
			if (groupRule.isLeader()) {
				if (groupRule.isDescendantGroups()) {
					info.addDescription(descSL, descL, descAL);
				} else {
					info.addDescription(descL, descSL, descAL);
				}
			} else {
				if (groupRule.isDescendantGroups()) {
					info.addDescription(descSM, descM, descAM);
				} else {
					info.addDescription(descM, descSM, descAM);
				}
			}
		}
	}

	/**
	 * Gets or creates the entry keyed by the original id, so repeated references to one group add
	 * to a single GroupInfo.
	 */
	private GroupInfo getGroupInfo(long id, Map<Long, GroupInfo> groups) {
		GroupInfo info = groups.get(id);
		if (info == null) {
			info = new GroupInfo();
			info.setOriginalId(id);
			groups.put(id, info);
		}
		return info;
	}

	/**
	 * ProcessModelからユーザIDのリストを抜き出す
	 */
	public List<UserInfo> parseUsers(ProcessModel am) throws ParseException {
		// Only user designations in swimlane rules are scanned; actions and triggers are not
		// searched for users.
		Map<Long, UserInfo> users = new TreeMap<Long, UserInfo>();
		Locale locale = QbpmConfiguration.getLocale();
		for (Swimlane swimlane : am.getSwimlanes()) {
			String[] swimlaneParam = new String[] { swimlane.getName() };
			for (DesignationByUserRule userRule : swimlane
					.findAllocationRules(DesignationByUserRule.class)) {
				long id = userRule.getQuserId();
				UserInfo info = this.getUserInfo(id, users);
				String desc = this.messageSource.getMessage(
						"archiver.swimlane.assign.user", swimlaneParam, locale);
				info.addDescription(desc);
			}
		}
		List<UserInfo> userList = new ArrayList<UserInfo>(users.values());
		return userList;
	}

	/**
	 * Same get-or-create pattern as getGroupInfo, keyed by the original user id.
	 */
	private UserInfo getUserInfo(long id, Map<Long, UserInfo> users) {
		UserInfo info = users.get(id);
		if (info == null) {
			info = new UserInfo();
			info.setOriginalId(id);
			users.put(id, info);
		}
		return info;
	}

	/**
	 * Walks the rule tree depth first through ContainerRule children and rewrites each
	 * DesignationByGroupRule whose id is in the map. The two type checks are independent, so a
	 * rule matching both would get both treatments.
	 */
	private void rewriteGroupsOfAllocationRule(AllocationRule rule,
			Map<Long, Long> groupMap) {
		if (rule instanceof ContainerRule) {
			ContainerRule superRule = (ContainerRule) rule;
			for (AllocationRule subRule : superRule.getRules()) {
				this.rewriteGroupsOfAllocationRule(subRule, groupMap);
			}
		}
		if (rule instanceof DesignationByGroupRule) {
			DesignationByGroupRule groupRule = (DesignationByGroupRule) rule;
			if (groupMap.containsKey(groupRule.getQgroupId())) {
				groupRule.setQgroupId(groupMap.get(groupRule.getQgroupId()));
			}
		}
	}

	/**
	 * Mirrors the group rewrite for DesignationByUserRule ids, leaving unmapped user ids
	 * unchanged.
	 */
	private void rewriteUsersOfAllocationRule(AllocationRule rule,
			Map<Long, Long> userMap) {
		if (rule instanceof ContainerRule) {
			ContainerRule superRule = (ContainerRule) rule;
			for (AllocationRule subRule : superRule.getRules()) {
				this.rewriteUsersOfAllocationRule(subRule, userMap);
			}
		}
		if (rule instanceof DesignationByUserRule) {
			DesignationByUserRule userRule = (DesignationByUserRule) rule;
			if (userMap.containsKey(userRule.getQuserId())) {
				userRule.setQuserId(userMap.get(userRule.getQuserId()));
			}
		}
	}

	/**
	 * A null container is a no-op; among the actions only MailAction addresses are remapped.
	 */
	private void rewriteGroupsOfAction(ActionContainer actions,
			Map<Long, Long> groupMap) {
		if (actions == null) {
			return;
		}
		for (Action action : actions.getActions()) {
			if (action instanceof MailAction) {
				MailAction mailAction = (MailAction) action;
				for (MailAction.Address address : mailAction.getAddresses()) {
					Long id = address.getGroupId();
					if (groupMap.containsKey(id)) {
						address.setGroupId(groupMap.get(id));
					}
				}
			}
		}
	}

	/**
	 * Remaps the recipient group of each Mail action; other trigger action types are left
	 * untouched.
	 */
	private void rewriteGroupsOfTrigger(ProcessTrigger trigger,
			Map<Long, Long> groupMap) {
		if (trigger == null) {
			return;
		}
		for (TriggerAction action : trigger.getActionList()) {
			if (action instanceof Mail) {
				MailTo to = ((Mail) action).getMailTo();
				long id = to.getToQgroupId();
				if (groupMap.containsKey(id)) {
					to.setToQgroupId(groupMap.get(id));
				}
			}
		}
		// The recipients were changed in place, so the list is set again to run the setter after
		// those edits.
		trigger.setActionList(trigger.getActionList());// serialize
	}

	/**
	 * ノード番号を一時避難用の番号にする
	 * 
	 * @param processModel
	 * @return Map(KEY:旧ノード番号, VALUE:一時避難用の番号)
	 */
	private Map<Long, Long> temporalizeNodeNumber(ProcessModel processModel) {
		Map<Long, Long> nodeNumberMap = new HashMap<Long, Long>();
		for (Node node : processModel.getNodes()) {
			Long oldNumber = node.getNodeNumber();
			// The old number is read before setTemporaryNodeNumber replaces it; swapping these two
			// lines would map each temporary number to itself.
			Long newNumber = node.setTemporaryNodeNumber();
			nodeNumberMap.put(oldNumber, newNumber);
		}
		return nodeNumberMap;
	}

	/**
	 * アクティビティフォーム定義とノード番号の参照関係を一時避難用のノード番号で貼り直す
	 * 
	 * @param list
	 * @param temporalNumbers
	 */
	private void temporalizeActivityFormDesign(List<ActivityFormDesign> list,
			Map<Long, Long> temporalNumbers) {
		// The first design without a node number is taken as the common form; any later ones are
		// not passed the customized set.
		ActivityFormDesign commonDesign = null;
		for (ActivityFormDesign afd : list) {
			if (afd.getNodeNumber() == null) {// 共通フォームを特定する
				commonDesign = afd;
				break;
			}
		}
		Set<Long> customizedNodes = new HashSet<Long>();
		for (Iterator<ActivityFormDesign> iterator = list.iterator(); iterator
				.hasNext();) {
			ActivityFormDesign afd = iterator.next();
			if (afd.getNodeNumber() != null) {
				Long oldNumber = afd.getNodeNumber();
				// Designs for nodes of this model are moved to the temporary number and recorded
				// as customized, and designs whose node is not in the map are removed from the
				// list.
				if (temporalNumbers.containsKey(oldNumber)) {
					Long newNumber = temporalNumbers.get(oldNumber);
					afd.setNodeNumber(newNumber);
					customizedNodes.add(newNumber);
				} else {// エクスポート対象以外のフォームは削除する
					iterator.remove();
				}
			}
		}
		// The common form receives the temporary numbers of the nodes that have their own design,
		// keeping its references in line with the renumbered nodes.
		if (commonDesign != null) {
			commonDesign.resetCustomizedNodeNumberRef(customizedNodes);
		}
	}
}
