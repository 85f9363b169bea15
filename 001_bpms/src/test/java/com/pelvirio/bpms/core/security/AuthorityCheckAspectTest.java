package com.pelvirio.bpms.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelvirio.bpms.cache.ProcessAuthorityCache;
import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.ProcessArchiveLoader;
import com.pelvirio.bpms.core.service.QuserService;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The authority checks on the area contexts, and the entity methods that run after a commit, in
 * the app's own Spring context on a fresh database: the administrator of the initial data, and a
 * member of the root group written with the DAOs.
 */
public class AuthorityCheckAspectTest {

	private static ClassPathXmlApplicationContext context;
	private static Quser admin;
	private static Quser member;

	@BeforeClass
	public static void start() {
		System.setProperty("qbpms.home", new File("target/authority-test-home-" + System.nanoTime()).getAbsolutePath());
		context = new ClassPathXmlApplicationContext("applicationContext.xml", "applicationContext-security.xml");
		admin = context.getBean(QuserDao.class).queryByEmail("admin@example.com");
		new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				Qgroup root = context.getBean(QgroupDao.class).queryRootGroup();
				member = new Quser("member@example.com", "Member");
				member.setPrimaryQgroupId(root.getId());
				context.getBean(QuserDao.class).persist(member);
				context.getBean(MembershipDao.class).persist(new Membership(member, root, null));
			}
		});
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/** The thread's user, freshly loaded as QbpmContextInterceptor loads it for each request. */
	private static void actAs(Quser quser) {
		QbpmContext qbpmContext = (QbpmContext) context.getBean("qbpmContext");
		qbpmContext.setQuser(context.getBean(QuserService.class).findWithPrimaryQgroup(quser.getId()));
	}

	@Test
	public void systemAuthorityRefusesUserWithoutItAndLetsAdministrator() {
		AdminQbpmContext adminContext = context.getBean("adminQbpmContext", AdminQbpmContext.class);
		actAs(member);
		try {
			adminContext.findSystemAuthorities();
			fail("a user without SYSTEM_ADMINISTRATOR");
		} catch (AuthorityViolationException expected) {
		}
		actAs(admin);
		assertEquals(2, adminContext.findSystemAuthorities().size());
	}

	/**
	 * The importer of a model holds its initial authorities; another user is refused on it until
	 * the administrator gives him the authority on that model, which he holds from his next
	 * request on, and on no other model.
	 */
	@Test
	public void processAuthorityOnTargetModel() throws Exception {
		actAs(admin);
		ProcessArchiveLoader loader = context.getBean(ProcessArchiveLoader.class);
		long infoId = loader.loadAndImport(admin, "new.qar").getProcessModelInfo().getId();
		long otherInfoId = loader.loadAndImport(admin, "new.qar").getProcessModelInfo().getId();
		PmmQbpmContext pmmContext = context.getBean("pmmQbpmContext", PmmQbpmContext.class);
		assertEquals(infoId, pmmContext.findProcessModelInfo(infoId).getId().longValue());

		actAs(member);
		assertRefused(pmmContext, infoId);

		actAs(admin);
		context.getBean("adminQbpmContext", AdminQbpmContext.class).addProcessAuthority(infoId,
				ProcessAuthority.Type.PROCESS_MODEL_MANAGER, member.getEmail());
		actAs(member);
		assertEquals(infoId, pmmContext.findProcessModelInfo(infoId).getId().longValue());
		assertRefused(pmmContext, otherInfoId);
	}

	private void assertRefused(PmmQbpmContext pmmContext, long infoId) {
		try {
			pmmContext.findProcessModelInfo(infoId);
			fail("a user without PROCESS_MODEL_MANAGER on model info " + infoId);
		} catch (AuthorityViolationException expected) {
		}
	}

	/**
	 * A group's change clears the process authority cache once committed (Qgroup's
	 * &#64;PostCommitUpdate method tells its observers), and leaves it when rolled back.
	 */
	@Test
	public void groupChangeClearsAuthorityCacheAfterCommitOnly() {
		actAs(admin);
		QuserService quserService = context.getBean(QuserService.class);
		ProcessAuthorityCache cache = context.getBean(ProcessAuthorityCache.class);
		quserService.findAndSetProcessAuthority(admin);
		assertNotNull(cache.get(admin.getId()));

		changeRootGroupEmail("rolled-back@example.com", true);
		assertNotNull(cache.get(admin.getId()));

		changeRootGroupEmail("committed@example.com", false);
		assertNull(cache.get(admin.getId()));
		assertEquals("committed@example.com", context.getBean(QgroupDao.class).queryRootGroup().getEmail());
	}

	private void changeRootGroupEmail(final String email, final boolean rollback) {
		new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				QgroupDao qgroupDao = context.getBean(QgroupDao.class);
				qgroupDao.queryRootGroup().setEmail(email);
				qgroupDao.flush();
				if (rollback) {
					status.setRollbackOnly();
				}
			}
		});
	}
}
