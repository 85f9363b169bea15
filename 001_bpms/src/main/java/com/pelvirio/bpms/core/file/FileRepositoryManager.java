/*
 * Holds the system-wide file counter that each registered repository's counter feeds, and enforces
 * the license's repository size limit against it. At context refresh it rebuilds the total by
 * resetting its own counter and asking every registered repository to recount.
 */
package com.pelvirio.bpms.core.file;

import com.google.inject.internal.Lists;
import com.pelvirio.bpms.core.license.FileRepositorySizeExceedingException;
import com.pelvirio.bpms.core.service.LicenseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class FileRepositoryManager implements FileCountable, ApplicationListener<ContextRefreshedEvent> {

	private static final Logger log = LoggerFactory.getLogger(FileRepositoryManager.class);

	@Autowired
	private LicenseService licenseService;

	private List<FileCountable> repositories = Lists.newArrayList();

	private FileCounter fileCounter = new FileCounter();

	public void addRepository(FileCountable repository) {
		this.repositories.add(repository);
	}

	/**
	 * 新しいファイル登録とみなして、ライセンスに異常がないかを調べます。
	 * その際このジャッジには新ファイルのサイズが含まれません。
	 * @param sizeToAdd 新ファイルのサイズ
	 * @throws FileRepositoryLicenseEception ライセンスに異常がある場合投げられます。
	 */
	public void checkLimit(long sizeToAdd) throws FileRepositoryLicenseEception {
		// Compares only the current total, and only a total strictly greater than the limit fails.
		// With a limit of 1000, a total of 1000 passes and 1001 throws. sizeToAdd is only carried
		// into the exception.
		if (fileCounter.getSize()>licenseService.getFileRepositorySizeLimit()) {
			throw new FileRepositoryLicenseEception(new FileRepositorySizeExceedingException(
				fileCounter.getSize(),
				licenseService.getFileRepositorySizeLimit(),
				sizeToAdd));
		}
	}

	@Override
	public void refreshFileCount() {
		// Reset first, because each repository's recount adds its totals to this counter through
		// the parent link.
		this.fileCounter.reset();

		for (FileCountable repo : this.repositories) {
			repo.refreshFileCount();
		}

		log.info(new StringBuilder()
			.append("counter refreshed. ")
			.append(this.fileCounter.toString())
			.toString());
	}

	/**
	 * The repositories have registered once the context is ready: their counters start from the
	 * database.
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		refreshFileCount();
	}

	@Override
	public FileCounter getFileCounter() {
		return this.fileCounter;
	}

}
