/*
 * Packs a named test model's info.xml and model.xml from the classpath into target/<name>.qar,
 * then in one transaction expands it, maps every group it names to the root group, saves it with
 * no users mapped and activates it. The login comes first, and its user owns the draft and does
 * the activation; the activated model is returned.
 */
package com.pelvirio.bpms.background;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;

import com.pelvirio.bpms.archiver.file.GroupInfo;
import com.pelvirio.bpms.archiver.file.UserInfo;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.model.ProcessArchive;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.ProcessArchiveService;
import com.pelvirio.bpms.core.service.ProcessModelService;
import com.pelvirio.bpms.web.ProcessSeed;

/**
 * Imports and activates this package's test models (info.xml and model.xml of a process archive,
 * under src/test/resources/background/&lt;name&gt;) as the upload screen does, with their groups
 * mapped to the root group.
 */
class Models {

	static ProcessModel importAndActivate(final ApplicationContext spring, String email, String name) throws IOException {
		// One file per model name, written again on every call.
		final File qar = new File("target/" + name + ".qar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(qar));
		for (String entry : new String[] { "info.xml", "model.xml" }) {
			zip.putNextEntry(new ZipEntry(entry));
			IOUtils.copy(Models.class.getResourceAsStream("/background/" + name + "/" + entry), zip);
		}
		zip.close();
		// Logged in before the transaction and used inside it for both persist and activation.
		final Quser quser = ProcessSeed.login(spring, email);
		return ProcessSeed.inTransaction(spring, new Callable<ProcessModel>() {
			public ProcessModel call() throws Exception {
				ProcessArchiveService archives = spring.getBean(ProcessArchiveService.class);
				ProcessArchive archive = archives.binaryExpand(qar);
				List<GroupInfo> groups = archives.parseGroups(archive.getProcessModel());
				for (GroupInfo group : groups) {
					// The root group's id is looked up again for each group.
					group.setMappedId(spring.getBean(QgroupDao.class).queryRootGroup().getId());
				}
				// An empty user list: no users of the archive are mapped.
				ProcessModel draft = archives.persist(quser, archive, groups, new ArrayList<UserInfo>());
				return spring.getBean(ProcessModelService.class).activateProcessModel(quser, draft);
			}
		});
	}
}
