/*
 * Pairs the finder interceptor with a class filter on GenericJpaDao.
 */
package com.pelvirio.bpms.jpa;

import org.springframework.aop.support.DefaultIntroductionAdvisor;

public class FinderIntroductionAdvisor extends DefaultIntroductionAdvisor {

	public FinderIntroductionAdvisor() {
		super(new FinderIntroductionInterceptor());
	}

	@SuppressWarnings("unchecked")
	public boolean matches(Class intf) {
		// getInterfaces gives only directly declared interfaces, so a class that inherits
		// GenericJpaDao indirectly does not match.
		for (Class aClass : intf.getInterfaces()) {
			if (aClass == GenericJpaDao.class) {
				return true;
			}
		}
		return false;
	}
}
