/*
 * Operations a DAO exposes so the finder interceptor can run the named query matched to an invoked
 * method and return a list, a page, a single object or an update count.
 */
package com.pelvirio.bpms.jpa;

import java.lang.reflect.Method;
import java.util.List;

import javax.persistence.NonUniqueResultException;

public interface FinderExecutor <T> {
	
	public List<T> executeFinder(Method method, Object[] queryArgs);
	
	public List<T> executePageFinder(Method method, int start, int limit, Object[] values);
	
	public Object executeQuery(Method method, Object[] queryArgs) throws NonUniqueResultException;
	
	@SuppressWarnings("unchecked")
	public List executeQueryList(Method method, Object[] queryArgs);
	
	public Integer executeUpdate(Method method, Object[] queryArgs);
}
