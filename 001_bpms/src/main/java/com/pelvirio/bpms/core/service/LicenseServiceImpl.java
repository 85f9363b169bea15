/*
 * Decides how many process instances and users the system may run. It decodes the stored license
 * keys, plus an optional preset key read from a resource, and checks them against live counts.
 * Five SimpleCache instances hold the current limits, the current counts and an
 * upcoming-expiration notice; each update() recomputes its data from getAllLicense or the DAOs and
 * sets an expiry no later than the coming midnight. Observers registered in afterPropertiesSet
 * invalidate these caches after license, instance or user commits, and refresh() invalidates all
 * of them before each check that throws. Adding a key with user info also sends an HTTP GET notice
 * before the key is stored.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.SystemLogDao;
import com.pelvirio.bpms.core.license.CodeProcessor;
import com.pelvirio.bpms.core.license.DuplicateLicenseException;
import com.pelvirio.bpms.core.license.InstanceNumberExceedingException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.license.LicenseMessage;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.license.UserinfoMismatchException;
import com.pelvirio.bpms.core.log.SystemLogType;
import com.pelvirio.bpms.core.log.SystemLogger;
import com.pelvirio.bpms.core.model.License;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemLog;
import com.pelvirio.bpms.core.model.observer.AbstractObserver;
import com.pelvirio.bpms.core.model.observer.LicenseEventHandler;
import com.pelvirio.bpms.core.model.observer.ProcessInstanceEventHandler;
import com.pelvirio.bpms.core.model.observer.QuserEventHandler;
import com.pelvirio.bpms.jpa.GenericJpaDao;
import com.pelvirio.bpms.util.CurrentTimestamp;
import com.pelvirio.bpms.util.ResourceUtils;
import com.pelvirio.bpms.util.SimpleCache;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class LicenseServiceImpl implements LicenseService , InitializingBean {

	/**
	 * Registered on the license event handler. A committed license change can alter both limits
	 * and the expiration notice, so those three caches are invalidated while the counts are kept.
	 */
	public class LicenseObserver extends AbstractObserver<License> {

		@Override
		public synchronized void afterCommit(License license) {
			log.info("afterCommit():" + license);
			instanceLimitCache.invalidate();
			userLimitCache.invalidate();
			messageCache.invalidate();
		}
	}
	
	/**
	 * Registered on the process instance event handler; only the active instance count and the
	 * notice that embeds it depend on instances.
	 */
	public class ProcessInstanceObserver extends AbstractObserver<ProcessInstance> {
	
		@Override
		public synchronized void afterCommit(ProcessInstance processInstance) {
			log.info("afterCommit():" + processInstance);
			instanceCountCache.invalidate();
			messageCache.invalidate();
		}
	}
	
	/**
	 * Registered on the user event handler; only the user count and the notice that embeds it
	 * depend on users.
	 */
	public class QuserObserver extends AbstractObserver<Quser> {
	
		@Override
		public synchronized void afterCommit(Quser quset) {
			log.info("afterCommit():" + quset);
			userCountCache.invalidate();
			messageCache.invalidate();
		}
	}

	private static final Log log = LogFactory.getLog(LicenseService.class);

	/**
	 * Filled by activateKey with the key ID and the locale's toString.
	 */
	private static final String NOTIFICATION_URL_PATTERN = "http://store.vendor.example/ex.html?ekid=%s&sl=%s";
	/**
	 * Applied as both the connection and the socket timeout, so an unreachable server delays key
	 * activation only by about this long per phase.
	 */
	private static final int NOTIFICATION_TIMEOUT_MILLISECONDS = 5000;

	@Autowired
	private GenericJpaDao<License, Long> licenseDao;
	@Autowired
	private ProcessInstanceDao processInstanceDao;
	@Autowired
	private QuserDao quserDao;

	@Autowired
	private LocaleInitializingService localeInitializingService;

	/* 以下注入されたクラスにaddObserverでオブザーバオブジェクトを登録する */
	@Autowired
	private LicenseEventHandler licenseEventHandler;
	@Autowired
	private ProcessInstanceEventHandler processInstanceEventHandler;
	@Autowired
	private QuserEventHandler quserEventHandler;

	@Autowired
	private SystemLogger systemLogger;
	@Autowired
	private SystemLogDao systemLogDao;

        @Autowired
        private QbpmConfiguration qbpmConfiguration;

	/**
	 * Limits used when no key covers the time: one user and no process instances.
	 */
	private static final int DEFAULT_USERS = 1;
	private static final int DEFAULT_PROCESS_INSTANCES = 0;

	/** Fileリポジトリの容量上限(ユーザー当たり) */
	private long fileRepositorySizeLimit = 0; // 1MB単位 0(default)

	/**
	 * Decoded preset key, or null when the resource is absent. getAllLicense appends it after the
	 * sorted stored keys, so it takes effect only when no stored key covers the time.
	 */
	private Map<String, Object> presetInfoMap;

	/** インスタンス数リミットのキャッシュ */
	private SimpleCache<Integer> instanceLimitCache = new SimpleCache<Integer>() {
		@Override
		public void update() {
			// Expires at the next midnight or at the current key's ExpireDate, whichever comes
			// first, so the limit switches as soon as that key lapses; for example, a key expiring
			// today at 15:00 makes the entry expire at 15:00. With no key, the limit is rechecked
			// daily.
			Map<String, Object> infoMap = getCurrentLicense();
			data = getInstanceLimit(infoMap);
			if (infoMap != null)
				setExpirationDate(Math.min(tommorow(), ((Date) infoMap.get("ExpireDate")).getTime()));
			else
				setExpirationDate(tommorow());
		}
	};
	
	/** ユーザ数リミットのキャッシュ */
	private SimpleCache<Integer> userLimitCache = new SimpleCache<Integer>() {
		@Override
		public void update() {
			// Same expiry rule as the instance limit cache, applied to UserNum.
			Map<String, Object> infoMap = getCurrentLicense();
			data = getUserLimit(infoMap);
			if (infoMap != null)
				setExpirationDate(Math.min(tommorow(), ((Date) infoMap.get("ExpireDate")).getTime()));
			else
				setExpirationDate(tommorow());
		}
	};

	/** 稼働中インスタンス数のキャッシュ */
	private SimpleCache<Integer> instanceCountCache = new SimpleCache<Integer>() {
		@Override
		public void update() {
			setExpirationDate(tommorow());
			// Counts instances in ProcessInstance.State.activeStates; besides the daily expiry,
			// the instance observer invalidates it on each commit.
			data = processInstanceDao.queryCountByStates(ProcessInstance.State.activeStates).intValue();
		}
	};

	/** ユーザ数のキャッシュ */
	private SimpleCache<Integer> userCountCache = new SimpleCache<Integer>() {
		@Override
		public void update() {
			setExpirationDate(tommorow());
			// Counts every user; besides the daily expiry, the user observer invalidates it on
			// each commit.
			data = quserDao.queryCountAll().intValue();
		}
	};

	/** 通知メッセージキャッシュ */
	private SimpleCache<LicenseMessage> messageCache = new SimpleCache<LicenseMessage>() {
		@Override
		public void update() {

			// Both limit caches are invalidated first, so the current limits and their expiration
			// times are recomputed here rather than read from older entries.
			instanceLimitCache.invalidate();
			userLimitCache.invalidate();

			int currentInstanceLimit = instanceLimitCache.get();
			int currentUserLimit = userLimitCache.get();
			
			// Earliest moment at which either current limit can change; the search for the next
			// key starts there.
			long expire = Math.min(
					instanceLimitCache.getExpirationDate(),
					userLimitCache.getExpirationDate());

			int nextInstanceLimit = 0;
			// These match DEFAULT_PROCESS_INSTANCES and DEFAULT_USERS and are reported when no key
			// is valid at expire.
			int nextUserLimit = 1;
			
			List<Map<String, Object>> infoMaps = getAllLicense();
			// Joins every key ID with a leading underscore, e.g. IDs 12 and 7 give "_12_7", and
			// carries the result in the notice.
			StringBuilder ids = new StringBuilder();
			for (Map<String, Object> infoMap : infoMaps) {
				ids.append('_').append(infoMap.get("ID"));
			}

			data = null;
			Map<String, Object> infoMap;
			// Walks forward through successive keys. If the key valid at expire lowers either
			// limit, the notice reports that drop; otherwise expire jumps to that key's
			// ExpireDate. For example, with a current limit of 10, the key at expire allows 10 and
			// ends on day 20, and the key valid on day 20 allows 5, so the notice says 10 falls to
			// 5 on day 20. Each key found expires strictly after expire, so the loop always
			// advances.
			while ((infoMap = getLicenseAt(expire)) != null) {
				nextInstanceLimit = getInstanceLimit(infoMap);
				nextUserLimit = getUserLimit(infoMap);
				if (currentInstanceLimit > getInstanceLimit(infoMap)
						|| currentUserLimit > getUserLimit(infoMap)) {
					data = new LicenseMessage(new Date(expire),
							currentInstanceLimit, nextInstanceLimit,
							instanceCountCache.get(),
							currentUserLimit, nextUserLimit,
							userCountCache.get(), ids.toString());
					break;
				}
				expire = ((Date) infoMap.get("ExpireDate")).getTime();
			}
			// Reached when the keys run out without a lower limit. The notice then gives the time
			// at which no key is valid, with the limits of the last key seen, or 0 and 1 if none
			// was seen.
			if (data == null) {
				data = new LicenseMessage(new Date(expire),
						currentInstanceLimit, nextInstanceLimit,
						instanceCountCache.get(),
						currentUserLimit, nextUserLimit,
						userCountCache.get(), ids.toString());
			}
			// Expires at the earliest of the coming midnight and the two limit expiries.
			setExpirationDate(Math.min(
					tommorow(),
					Math.min(userLimitCache.getExpirationDate(),
						instanceLimitCache.getExpirationDate())));
		}
	};

	/**
	 * このクラスを使えるように、設定されたキーを有効にします。
	 */
	@Override
	@Transactional
	public synchronized License addLicenses(String hexText) throws LicenseException {
		// An undecodable code throws LicenseException here, before anything is stored.
		Map<String, Object> licenseInfo = CodeProcessor.getObjectMap(hexText);
		String id = (String) licenseInfo.get("ID");
		// The duplicate check also covers the preset key, since getAllLicense includes it.
		for (Map<String, Object> info : getAllLicense()) {
			if (info.get("ID").equals(id))
				throw new DuplicateLicenseException(id);
		}
		License license = new License();
		// Only the raw code is persisted; getAllLicense later obtains the fields through
		// getInfoMap.
		license.setCode(hexText);
		licenseDao.persist(license);
		systemLogger.log(SystemLogType.EK_ADD, "EKID:" + licenseInfo.get("ID"));
		return license;
	}

	/**
	 * このクラスを使えるように、設定されたキーを有効にします。
	 */

	@Override
	@Transactional
	public synchronized License addLicenses(String hexText, String userInfo)
			throws LicenseException {
		Map<String, Object> licenseInfo = CodeProcessor.getObjectMap(hexText);
		// The key's UserInfo is trimmed before the comparison, but userInfo is compared exactly as
		// passed.
		if (!((String) licenseInfo.get("UserInfo")).trim().equals(userInfo))
			throw new UserinfoMismatchException(userInfo);
		// activateKey only logs request failures, so the key is still stored when the notice
		// cannot be sent.
		activateKey(licenseInfo);
		return addLicenses(hexText);
	}

	@Override
	@Transactional
	public synchronized void deleteLicense(long licenseId) {
		License license = licenseDao.find(licenseId);
		Object ekid;
		try {
			// The ID is read before removal for the log entry; an undecodable code is logged as
			// unknown instead of blocking deletion.
			ekid = license.getInfoMap().get("ID");
		} catch (LicenseException e) {
			ekid = "unknown";//ライセンスコードのトークンが正しくない場合(カスタマイズされた)もあり
		}
		licenseDao.remove(license); // 当該ライセンスコードの削除
		systemLogger.log(SystemLogType.EK_REMOVE, "EKID:" + ekid);
	}

	/**
	 * 現在のインスタンス制限(=レコード内)にまだ収まっているかどうかを応答します。
	 * ライセンス数の制限かつ、ユーザ数の制限範囲内に収まっているかもチェック
	 */
	@Override
	public boolean isInstanceCreatable() {
	
		// Uses cached limits and counts without refresh. It fails when users already exceed the
		// user limit, then requires at least one free instance slot; for example, a limit of 3
		// with 3 active instances gives false.
		int ulimit,ucurrent;
		ulimit = getUserLimit();
		ucurrent = getActiveUsers();
		if (ulimit < ucurrent){
			return false;
		}
		int limit,current;
		limit = getInstanceLimit();
		current = getActiveInstances();
		log.info("Instance current:" + current + " limit:" + limit);
		if (limit > current) {
			return true;
		}
		return false;
	}

	/**
	 * 新たにインスタンスを1つ作成しても現在のインスタンス制限(=レコード内)にまだ収まっているかどうかをチェックし、
	 * 収まってなければ例外を投げます。新インスタンス作成前に使用します。
	 */
	@Override
	public void throwExceptionIfNotInstanceCreatable() throws
			InstanceNumberExceedingException, UserNumberExceedingException {
		// Checks instances with one addition and users with zero, so the user check fails only
		// when users are already above the limit, e.g. a limit of 5 with 6 users.
		throwExceptionOnExceedingInstanceLimit(1);
		throwExceptionOnExceedingUserLimit(0);
	}

	/** 起動可能なインスタンス制限数を取得します。 */
	@Override
	public synchronized int getInstanceLimit() {
		return instanceLimitCache.get();
	}
	
	@Override
	public synchronized int getUserLimit() {
		return userLimitCache.get();
	}

	/** 指定した日時でのインスタンス制限数を取得します。 */
	@Override
	public int getInstanceLimit(long time) {
		// Computed directly from the keys, bypassing the cache; the defaults apply when no key
		// covers the time.
		Map<String, Object> infoMap = getLicenseAt(time);
		return getInstanceLimit(infoMap);
	}
	@Override
	public int getUserLimit(long time) {
		Map<String, Object> infoMap = getLicenseAt(time);
		return getUserLimit(infoMap);
	}

	/** 次のライセンス有効期限の通知(取得)。画面表示用 */
	@Override
	public synchronized LicenseMessage getNextExpiration() {
		return messageCache.get();
	}
	/** 起動可能なインスタンス制限数(あと何件起動できるか)を取得します。 */
	@Override
	public int getStartableInstanceCount() {
		// Clamped at zero, e.g. a limit of 2 with 5 active instances gives 0, not -3; an unlimited
		// key gives Integer.MAX_VALUE minus the count.
		int num = getInstanceLimit() - getActiveInstances();
		return (num > 0) ? num : 0;
	}

	/**
	 * 新たにインスタンスを1つ作成しても現在のインスタンス制限(=レコード内)にまだ収まっているかどうかをチェックし、
	 * 収まってなければ例外を投げます。新インスタンス作成前に使用します。
	 */
	@Override
	public void throwExceptionOnExceedingInstanceLimit()
			throws InstanceNumberExceedingException {
		throwExceptionOnExceedingInstanceLimit(1);
	}

	/**
	 * 新たにnum数のインスタンスを作成しても現在のインスタンス制限(=レコード内)にまだ収まっているかどうかをチェックし、
	 * 収まってなければ例外を投げます。新インスタンス作成前に使用します。
	 */
	@Override
	public synchronized void throwExceptionOnExceedingInstanceLimit(int num)
			throws InstanceNumberExceedingException {
		// Refreshing first bases the decision on freshly queried counts and limits, not on cached
		// values up to a day old. For example, with a limit of 10, 8 current and num 3, 2 < 3
		// throws.
		refresh();
		int limit = getInstanceLimit();
		int current = getActiveInstances();
		log.info(String.format("instance limit:%d current:%d addition:%d", limit, current, num));
		if (limit - current < num)
			throw new InstanceNumberExceedingException(current, limit, num);
	}

	/** 起動可能なユーザ制限数(あと何件起動できるか)を取得します。 */
	@Override
	public int getCreatableUserCount() {
		int num = getUserLimit() - getActiveUsers();
		return (num > 0) ? num : 0;
	}

	/**
	 * 新たにユーザを1つ作成しても現在のユーザ制限(=レコード内)にまだ収まっているかどうかを応答します。
	 */
	@Override
	public boolean isUserCreatable() {
		// Uses cached values; true only when at least one more user fits.
		int limit = getUserLimit();
		int current = getActiveUsers();
		log.info("User current:" + current + " limit:" + limit);
		if (limit > current)
			return true;
		return false;
	}

	/**
	 * 新たにユーザを1つ作成しても現在のユーザ制限(=レコード内)にまだ収まっているかどうかをチェックし、
	 * 収まってなければ例外を投げます。新ユーザ作成前に使用します。
	 */
	@Override
	public void throwExceptionOnExceedingUserLimit()
			throws UserNumberExceedingException {
		throwExceptionOnExceedingUserLimit(1);
	}

	/**
	 * 新たにnum数のユーザを追加しても現在のユーザ制限(=レコード内)にまだ収まっているかどうかをチェックし、
	 * 収まってなければ例外を投げます。新ユーザ作成前に使用します。
	 */
	@Override
	public synchronized void throwExceptionOnExceedingUserLimit(int num)
			throws UserNumberExceedingException {
		refresh();
		int limit = getUserLimit();
		int current = getActiveUsers();
		log.info(String.format("user limit:%d current:%d addition:%d", limit, current, num));

		// Same arithmetic as the instance check, e.g. with a limit of 5 and 5 current users, num 0
		// passes and num 1 throws.
		if (limit - current < num)
			throw new UserNumberExceedingException(current, limit, num);

	}

	/** Fileリポジトリの容量上限を取得します。(byte) */
	@Override
	public long getFileRepositorySizeLimit() {
		// Only the SaaS edition is capped, at users times megabytes per user times 1048576; e.g. 5
		// users and a setting of 10 give 52428800 bytes.
		if (qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.SaaS)
			return getUserLimit() * fileRepositorySizeLimit * 1048576;
		else
			return Long.MAX_VALUE;
	}

	// 1MB単位
	public void setFileRepositorySizeLimit(long fileRepositorySizeLimit) {
		this.fileRepositorySizeLimit = fileRepositorySizeLimit;
	}

	/** 更新 */
	@Override
	public synchronized void refresh() {
		instanceLimitCache.invalidate();
		instanceCountCache.invalidate();
		userLimitCache.invalidate();
		userCountCache.invalidate();
		messageCache.invalidate();
		// Calling getNextExpiration here rebuilds the notice immediately, which also recomputes
		// both limits.
		log.info(getNextExpiration().toString());
	}

	private void activateKey(Map<String, Object> licenseInfo) {
		// Builds a new client and connection manager on every call, so nothing is shared between
		// activations.
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setConnectionTimeout(NOTIFICATION_TIMEOUT_MILLISECONDS);
		params.setSoTimeout(NOTIFICATION_TIMEOUT_MILLISECONDS);
		HttpConnectionManager manager = new SimpleHttpConnectionManager();
		manager.setParams(params);
		HttpClient client = new HttpClient(manager);
		String url = String.format(NOTIFICATION_URL_PATTERN, licenseInfo.get("ID"), localeInitializingService.getLocale().toString());
		HttpMethod method = new GetMethod(url);
		try {
			if (log.isInfoEnabled())
				log.info("access to " + url);
			client.executeMethod(method);
			// The response body is read and discarded; any failure, including a timeout, is only
			// logged as a warning.
			method.getResponseBodyAsString();
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	private synchronized int getActiveInstances() {
		return instanceCountCache.get();
	}
	
	private synchronized int getActiveUsers() {
		return userCountCache.get();
	}

	private int getInstanceLimit(Map<String, Object> infoMap) {
		if (infoMap != null) {
			// A value of -1 in the key means unlimited and maps to Integer.MAX_VALUE.
			int num = (Integer) infoMap.get("InstanceNum");
			return (num == -1) ? Integer.MAX_VALUE : num;
		} else {
			return DEFAULT_PROCESS_INSTANCES;
		}
	}
	
	private int getUserLimit(Map<String, Object> infoMap) {
		if (infoMap != null) {
			int num = (Integer) infoMap.get("UserNum");
			return (num == -1) ? Integer.MAX_VALUE : num;
		} else {
			return DEFAULT_USERS;
		}
	}

	/**
	 * Gives one license's instance limit at the given time, or 0 when the time falls outside its
	 * StartDate to ExpireDate window or its code cannot be decoded.
	 */
	private int getLimit(License license, long time) {
		try {
			Map<String, Object> infoMap = license.getInfoMap();
			Date now = new Date(time);
			if (now.before((Date) infoMap.get("StartDate"))
					|| !now.before((Date) infoMap.get("ExpireDate")))
				return 0;
			int num = (Integer) license.getInfoMap().get("InstanceNum");
			return (num == -1) ? Integer.MAX_VALUE : num;
		} catch (LicenseException e) {
			return 0;
		}
	}

	private Map<String, Object> getCurrentLicense() {
		return getLicenseAt(System.currentTimeMillis());
	}

	/**
	 * StartDate is inclusive and ExpireDate exclusive. Returns the first match in getAllLicense
	 * order, which is the earliest-expiring stored key, with the preset key tried last.
	 */
	private Map<String, Object> getLicenseAt(long time) {
		Date date = new Date(time);
		for (Map<String, Object> infoMap : getAllLicense()) {
			if (date.before((Date) infoMap.get("StartDate")))
				continue;
			if (!date.before((Date) infoMap.get("ExpireDate")))
				continue;
			return infoMap;
		}
		return null;
	}

	@Override
	public List<Map<String, Object>> getAllLicense() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (License license : licenseDao.findAll()) {
			try {
				// Keys whose code cannot be decoded are skipped, so they never grant limits.
				result.add(license.getInfoMap());
			} catch (LicenseException e1) {
				// ignore
			}
		}
		// Sorts by ExpireDate ascending. Ties put the higher ID first, compared numerically when
		// both IDs parse as longs ("10" before "9") and otherwise by descending string order.
		Collections.sort(result, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> info1, Map<String, Object> info2) {
				int diff = ((Date) info1.get("ExpireDate")).compareTo((Date) info2.get("ExpireDate"));
				if (diff != 0)
					return diff;
				String id1, id2;
				id1 = (String) info1.get("ID");
				id2 = (String) info2.get("ID");
				try {
					return Long.valueOf(id2).compareTo(Long.valueOf(id1));
				} catch (NumberFormatException e) {
					// 数値以外も許可
					return id2.compareTo(id1);
				}
			}
		});
		if (presetInfoMap != null)
			result.add(presetInfoMap);
		return result;
	}

	private long tommorow() {
		// DateUtils.ceiling rounds up to the next day boundary, the coming midnight in the default
		// time zone.
		return DateUtils.ceiling(new Date(), Calendar.DATE).getTime();
	}

	private void loadPresetKey() {
		try {
			// Lines are concatenated without separators before decoding.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new ResourceUtils().readFileAsStream("key/preset"),
					"UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			presetInfoMap = CodeProcessor.getObjectMap(sb.toString());

			// 有効日数モード
			if (presetInfoMap.get("ValidDaysNum") != null) {
				int days = (Integer) presetInfoMap.get("ValidDaysNum");
				if (days > 0) {
					Timestamp base = getBaseTime();

					presetInfoMap.put("StartDate", base);
					// The 24L keeps the product in long arithmetic; e.g. 30 days is 2592000000 ms,
					// above the int maximum. The period is anchored to the oldest system log
					// entry, so it does not restart with each startup while that entry exists.
					presetInfoMap.put("ExpireDate", new Date(base.getTime()	+ days * 24L * 60 * 60 * 1000));
				}
			}

			log.info("preset key loaded");

		} catch (FileNotFoundException e) {
			log.info("preset key not found");
		} catch (Exception e) {
			log.error("error occured while load the preset key", e);
		}
	}

	private Timestamp getBaseTime() {
		// Uses the datetime of the earliest system log entry, or the current time when the log is
		// empty.
		SystemLog systemLog = systemLogDao.queryOldest();
		if (systemLog != null)
			return systemLog.getDatetime();
		else
			return new CurrentTimestamp();
	}

	@Override
	public License getPresetKeyAsLicense() {
		if (presetInfoMap == null)
			return null;
		// Wraps the preset map in a new, unsaved License.
		License license = new License();
		license.setInfoMap(presetInfoMap);
		return license;
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		// Spring calls this after injection; the preset key loads before the observers are
		// registered.
		loadPresetKey();

		licenseEventHandler.addObserver(new LicenseObserver());
		processInstanceEventHandler.addObserver(new ProcessInstanceObserver());
		quserEventHandler.addObserver(new QuserObserver());

	}

}
