/*
 * Routes calls on a DAO by method name. When the target is a FinderExecutor, finder, paged-finder,
 * query and update methods are turned into named-query executions. The DAO's own generic methods
 * and any other name run normally. Branch order matters because several names share prefixes.
 */
package com.pelvirio.bpms.jpa;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.IntroductionInterceptor;

public class FinderIntroductionInterceptor implements IntroductionInterceptor {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		if (!(methodInvocation.getThis() instanceof FinderExecutor)) {
			return methodInvocation.proceed();
		}
		FinderExecutor genericDao = (FinderExecutor) methodInvocation.getThis();
		String methodName = methodInvocation.getMethod().getName();
		Object[] arguments = methodInvocation.getArguments();
		// Exact names must be tested before the find prefix, otherwise findOrException and findAll
		// would be run as named queries.
		if (methodName.equals("find") || methodName.equals("findOrException") || methodName.equals("findAll")) {
			return methodInvocation.proceed();

		} else if (methodName.startsWith("find")) {
			return genericDao.executeFinder(methodInvocation.getMethod(), arguments);

		} else if (methodName.startsWith("pageFind")) {
			// The first two arguments must be Integers; e.g. pageFindByName(0, 20, "x") gives
			// start 0, limit 20 and query arguments ["x"].
			int start = ((java.lang.Integer) arguments[0]).intValue();
			int limit = ((java.lang.Integer) arguments[1]).intValue();
			Object[] newArguments = new Object[arguments.length - 2];
			System.arraycopy(arguments, 2, newArguments, 0, arguments.length - 2);
			return genericDao.executePageFinder(methodInvocation.getMethod(), start, limit, newArguments);

		} else if (methodName.startsWith("queryList")) {
			return genericDao.executeQueryList(methodInvocation.getMethod(), arguments);

		} else if (methodName.startsWith("query")) {
			return genericDao.executeQuery(methodInvocation.getMethod(), arguments);

		} else if (methodName.equals("merge") || methodName.equals("remove")) {
			return methodInvocation.proceed();

		} else if (methodName.startsWith("merge") || methodName.startsWith("remove")) {
			return genericDao.executeUpdate(methodInvocation.getMethod(), arguments);

		} else {
			return methodInvocation.proceed();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean implementsInterface(Class intf) {
		if (intf.isInterface() && FinderExecutor.class.isAssignableFrom(intf)) {
			return true;
		}
		return false;
	}

}
