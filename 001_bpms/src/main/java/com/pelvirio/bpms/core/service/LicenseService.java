/*
 * Declares the license operations: adding a license from a key, with or without a remote host, and
 * deleting one by id. It also covers limits for instances, users and file repository size, some
 * with a long argument. Instance and user limits each come as a boolean or count query, plus
 * methods that throw an exception instead.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.license.InstanceNumberExceedingException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.license.LicenseMessage;
import com.pelvirio.bpms.core.license.UserNumberExceedingException;
import com.pelvirio.bpms.core.model.License;

import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public interface LicenseService {

	@Transactional
	public License addLicenses(String key) throws LicenseException;

	public License addLicenses(String key, String remoteHost) throws LicenseException;

	public void deleteLicense(long licenseId);

	public boolean isInstanceCreatable();

	public void throwExceptionIfNotInstanceCreatable() throws LicenseException;

	public int getInstanceLimit();

	public int getInstanceLimit(long lid);

	public boolean isUserCreatable();

	public int getUserLimit();

	public int getUserLimit(long lid);

	public LicenseMessage getNextExpiration();

	public int getStartableInstanceCount();

	public void throwExceptionOnExceedingInstanceLimit() throws InstanceNumberExceedingException;

	public void throwExceptionOnExceedingInstanceLimit(int snuc) throws InstanceNumberExceedingException;

	public int getCreatableUserCount();

	public void throwExceptionOnExceedingUserLimit() throws UserNumberExceedingException;

	public void throwExceptionOnExceedingUserLimit(int suc) throws UserNumberExceedingException;

	public long getFileRepositorySizeLimit();

	public void refresh();

	public List<Map<String, Object>> getAllLicense();

	/**
	 * @return プリセットのライセンスキーを License として提供する
	 */
	public License getPresetKeyAsLicense();

}
