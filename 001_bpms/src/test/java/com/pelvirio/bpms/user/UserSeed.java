package com.pelvirio.bpms.user;

import java.util.concurrent.Callable;

import org.springframework.context.ApplicationContext;

import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.web.ProcessSeed;

/**
 * Writes users and groups as the user administration stores them, below its licence check (with no
 * licence the app itself adds no second user): the rows of a user and its memberships, a group under
 * a parent.
 */
public final class UserSeed {

	private UserSeed() {
	}

	/** A member of the given groups (the first is the primary group), or of the root group. */
	public static Quser user(final ApplicationContext spring, final String email, final String name, final String password,
			final Qgroup... qgroups) {
		return ProcessSeed.inTransaction(spring, new Callable<Quser>() {
			public Quser call() {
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
		return ProcessSeed.inTransaction(spring, new Callable<Qgroup>() {
			public Qgroup call() {
				Qgroup qgroup = new Qgroup(name, name.toLowerCase() + "@example.com", root(spring));
				spring.getBean(QgroupDao.class).persist(qgroup);
				return qgroup;
			}
		});
	}

	/** Adds a member to a group. */
	static void join(final ApplicationContext spring, final String email, final Qgroup qgroup) {
		ProcessSeed.inTransaction(spring, new Callable<Object>() {
			public Object call() {
				Quser quser = spring.getBean(QuserDao.class).queryByEmail(email);
				spring.getBean(MembershipDao.class).persist(new Membership(quser, qgroup, null));
				return null;
			}
		});
	}

	static Qgroup root(ApplicationContext spring) {
		return spring.getBean(QgroupDao.class).queryRootGroup();
	}
}
