/*
 * Builds the process model list page and its filter drop-down. list() first rebuilds the options:
 * one entry per EasySearchOption value keyed "option" plus its name, then one per stored category
 * keyed "category" plus the category. The entry whose key equals the current option is marked as
 * selected. If no category is stored, list() returns an empty list without searching. Otherwise
 * the option's prefix decides between an easy-search lookup and a category lookup. The page can
 * also ask for the invalid subset of the loaded list and whether the current user manages a given
 * info.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.opensymphony.xwork2.TextProvider;
import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.PmmQbpmContext.EasySearchOption;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.util.ListEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pmm-processModelListAction")
@Scope("request")
public class ProcessModelListAction extends ActionSupport {

	//log 未使用
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(ProcessModelAction.class);

	@Autowired
	private PmmQbpmContext pmmQbpmContext;

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	@Autowired
	private QuserService quserService;

	/**
	 * Stays null if option is null or matches no known key, since neither search branch runs then.
	 */
	private List<ProcessModelInfo> processModelInfos;

	/*
	 * 処理：ListEntryでプロセスモデル抽出オプションを保持する。
	 * プロセスモデル抽出オプション(option)は2種類
	 *   ・EasySearchOption による抽出.
	 *   ・カテゴリー抽出.
	 * */
	private List<ListEntry> options = null;
	private static final String OPTION_PREFIX = "option";
	public static final String CATEGORY_PREFIX = "category";
	/**
	 * Defaults to the ALL search, for example "optionALL", when the request binds no option.
	 */
	String option = OPTION_PREFIX + EasySearchOption.ALL.name();

	/*
	 * 処理：カテゴリが一件も存在しない場合はtrue
	 * */
	private boolean noProcessModelInfos = false;

	public List<ProcessModelInfo> getInvalidProcessModelInfos() {
		// Keeps infos whose latest version exists and is both stopped and invalid, the same rule
		// ProcessModelAction warns about; list() must already have filled processModelInfos.
		return Lists.newArrayList(
				Iterables.filter(this.processModelInfos, new Predicate<ProcessModelInfo>() {

					@Override
					public boolean apply(ProcessModelInfo info) {
						if (info.getLatestProcessModel() == null) {
							return false;
						}
						ProcessModel latest = info.getLatestProcessModel();
						if (latest.getState() || latest.getValid()) {
							return false;
						} else {
							return true;
						}
					}
				}));
	}

	public boolean hasProcessModelManagerAuthority(ProcessModelInfo target) {
		// The authority check signals failure only by throwing, so catching
		// AuthorityViolationException turns it into a boolean for the page.
		try {
			this.quserService.checkProcessAuthority(getQuser(), target,
					new ProcessAuthority.Type[]{ProcessAuthority.Type.PROCESS_MODEL_MANAGER});
		} catch (AuthorityViolationException e) {
			return false;
		}
		return true;
	}

	// ------------------------
	// Actions
	// ------------------------
	/*
	 * 処理：プロセス管理の一覧画面
	 * 選択された抽出オプション(option)で一覧リストを作成する。
	 * */
	public String list() {

		//プロセスモデル抽出オプションをセットする。
		noProcessModelInfos = constructOptions();

		//カテゴリが存在しない時は空の一覧を返す
		if (noProcessModelInfos) {
			// The search is skipped entirely, but the options built above stay available for the
			// drop-down.
			this.processModelInfos = Lists.newArrayList();
			return SUCCESS;
		}

		// "option" is tested before "category", and a key starting with neither leaves
		// processModelInfos unset.
		if (this.option != null && this.option.startsWith(OPTION_PREFIX)) {
			for (EasySearchOption aOption : EnumSet.allOf(EasySearchOption.class)) {

				// Only an exact key match runs a search; for example "optionALL" selects ALL,
				// while an unknown name like "optionXYZ" runs none.
				if (StringUtils.equals(this.option, OPTION_PREFIX + aOption.name())) {
					processModelInfos = pmmQbpmContext.findProcessModelInfos(aOption, null);
				}
			}
			return SUCCESS;

		} else if (this.option != null && this.option.startsWith(CATEGORY_PREFIX)) {
			// The rest of the key after the prefix is the category, for example "categorySales"
			// gives "Sales" and a bare "category" gives "".
			processModelInfos = pmmQbpmContext.findProcessModelInfos(null,
					this.option.substring(CATEGORY_PREFIX.length()));
		}
		return SUCCESS;
	}

	/*
	 * 処理　プロセスモデルの抽出オプションをセットする。
	 * (EasySearchOption とカテゴリ)
	 * 
	 * 戻り値：　カテゴリがひとつも登録されていなければtrue
	 * */
	private boolean constructOptions() {

		// Lists.newArrayList copies the transformed enum values into a mutable list, so addAll can
		// append the category entries after them.
		this.options = Lists.newArrayList(
				Iterables.transform(EnumSet.allOf(EasySearchOption.class),
						new Function<EasySearchOption, ListEntry>() {
							@Override
							public ListEntry apply(EasySearchOption aOption) {
								String aKey = OPTION_PREFIX + aOption.name();
								return new ListEntry(aKey, aOption.toString(),
										StringUtils.equals(option, aKey));
							}
						}));
		//プロセス定義のカテゴリーを抽出　dbから
		List<String> categories = processModelInfoDao.queryListCategories();

		// Passing this as the TextProvider lets the shared static helper resolve labels in this
		// action's locale; addAll copies the lazy view right away.
		this.options.addAll(transformCategories(this.option, categories, this));

		if (categories.size() == 0) {
			return true;
		}
		return false;
	}

	public static List<ListEntry> transformCategories(final String option,
			final List<String> categories, final TextProvider provider) {
		// Lists.transform returns a lazy view, so each read of an element runs apply again,
		// including its getText calls.
		return Lists.transform(categories, new Function<String, ListEntry>() {
			@Override
			public ListEntry apply(String category) {
				String key = CATEGORY_PREFIX + category;
				String value = provider.getText("label.ProcessModelInfo.Category") + ":"
						+ category;
				// A blank category gets the empty-category label, but its key still holds the raw
				// value, for example "category " for a single space.
				if (StringUtils.isBlank(category)) {
					value = provider.getText("label.ProcessModelInfo.Category") + ":"
							+ provider.getText("label.ProcessModelInfo.Category.empty");
				}
				return new ListEntry(key, value,
						StringUtils.equals(option, key));
			}
		});
	}

	// ------------------------
	// getter and setter
	// ------------------------

	/*
	 * 処理：プロセスモデル情報の一覧を返す
	 * */
	public List<ProcessModelInfo> getProcessModelInfos() {
		return this.processModelInfos;
	}

	/*
	 * 処理：optionの値を返す
	 * */
	public String getOption() {
		return this.option;
	}

	/*
	 * 処理：optionの値をセットする
	 * */
	public void setOption(String option) {
		this.option = option;
	}

	/*
	 * 処理　プロセスモデル 抽出のオプションを返す
	 * */
	public List<ListEntry> getOptions() {
		return options;
	}

	/*
	 * 処理 カテゴリがないとき true
	 * */
	public boolean isNoProcessModelInfos() {
		return noProcessModelInfos;
	}

}
