package com.pelvirio.bpms.user;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.QuserService;

/**
 * Writes users and groups as the user administration stores them, below its licence check (with no
 * licence the app itself adds no second user): the rows of a user and its memberships, a group under
 * a parent.
 */
final class UserSeed {

	private UserSeed() {
	}

	/** A member of the given groups (the first is the primary group), or of the root group. */
	static Quser user(final ApplicationContext spring, final String email, final String name, final String password,
			final Qgroup... qgroups) {
		return inTransaction(spring, new TransactionCallback<Quser>() {
			public Quser doInTransaction(TransactionStatus status) {
				Quser quser = spring.getBean(QuserService.class).createQuser(email, name, password);
				Qgroup[] groups = qgroups.length > 0 ? qgroups : new Qgroup[] { root(spring) };
				quser.setPrimaryQgroupId(groups[0].getId());
				spring.getBean(QuserDao.class).persist(quser);
				for (Qgroup qgroup : groups) {
					spring.getBean(MembershipDao.class).persist(new Membership(quser, qgroup, null));
				}
				return quser;
			}
		});
	}

	static Qgroup group(final ApplicationContext spring, final String name) {
		return inTransaction(spring, new TransactionCallback<Qgroup>() {
			public Qgroup doInTransaction(TransactionStatus status) {
				Qgroup qgroup = new Qgroup(name, name.toLowerCase() + "@example.com", root(spring));
				spring.getBean(QgroupDao.class).persist(qgroup);
				return qgroup;
			}
		});
	}

	/** Adds a member to a group. */
	static void join(final ApplicationContext spring, final String email, final Qgroup qgroup) {
		inTransaction(spring, new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				Quser quser = spring.getBean(QuserDao.class).queryByEmail(email);
				spring.getBean(MembershipDao.class).persist(new Membership(quser, qgroup, null));
				return null;
			}
		});
	}

	static Qgroup root(ApplicationContext spring) {
		return spring.getBean(QgroupDao.class).queryRootGroup();
	}

	private static <T> T inTransaction(ApplicationContext spring, TransactionCallback<T> callback) {
		return new TransactionTemplate(spring.getBean(PlatformTransactionManager.class)).execute(callback);
	}
}
