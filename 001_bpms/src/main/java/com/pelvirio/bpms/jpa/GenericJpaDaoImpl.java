/*
 * Implements the generic DAO on Spring's JpaTemplate for one entity class, and also serves as the
 * FinderExecutor the interceptor delegates to. Named queries are looked up as the entity's simple
 * class name, a dot and the method name, with arguments bound as positional parameters from 1.
 * Writes run transactionally and, by default, flush at once. Operations the template lacks, such
 * as lock, clear and contains, reach the EntityManager through callbacks.
 */
package com.pelvirio.bpms.jpa;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.orm.jpa.support.JpaDaoSupport;
import org.springframework.transaction.annotation.Transactional;

public class GenericJpaDaoImpl <E,PK extends Serializable> extends JpaDaoSupport implements GenericJpaDao<E, PK>,FinderExecutor<E> {
	
	/**
	 * Supplies the simple name used as the JPQL entity name in findAll and as the prefix of every
	 * named query.
	 */
	private Class<E> entityClass;

	public GenericJpaDaoImpl(Class<E> entityClass) {
		this.entityClass = entityClass;
	}
	
	protected Class<E> getEntityClass() {
		return entityClass;
	}

	@Override
	public E find(PK id) {
		return getJpaTemplate().find(entityClass, id);
	}

	@Override
	public E findOrException(PK id) throws EntityNotFoundException {
		E entity = getJpaTemplate().find(entityClass, id);
		if (entity == null) {
			throw new EntityNotFoundException(entityClass.getSimpleName() + " not found :" + id.toString());
		}
		return entity;
	}

	@Override
	public E getReference(PK id) {
		return getJpaTemplate().getReference(entityClass, id);
	}

	@Override
	@Transactional
	public void persist(E entity) {
		// Delegates with isFlush true, so the insert is sent to the database inside this call
		// rather than at commit.
		this.persist(entity, true);
	}

	@Transactional
	public void persist(E entity, boolean isFlush) {
		JpaTemplate jpaTemplate = getJpaTemplate();
		jpaTemplate.persist(entity);
		if (isFlush) {
			jpaTemplate.flush();
		}
	}

	@Transactional
	public E merge(E entity) {
		return this.merge(entity, true);
	}

	@Transactional
	public E merge(E entity, boolean isFlush) {
		JpaTemplate jpaTemplate = getJpaTemplate();
		E mergedEntity = jpaTemplate.merge(entity);
		if (isFlush) {
			jpaTemplate.flush();
		}
		return mergedEntity;
	}

	@Transactional
	public void remove(E entity) {
		this.remove(entity, true);
	}

	@Transactional
	public void remove(E entity, boolean isFlush) {
		JpaTemplate jpaTemplate = getJpaTemplate();
		jpaTemplate.remove(entity);
		if (isFlush) {
			jpaTemplate.flush();
		}
	}

	public void refresh(E entity) {
		getJpaTemplate().refresh(entity);
	}

	public void lock(final E entity, final LockModeType lockMode) {
		getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				em.lock(entity, lockMode);
				return null;
			}
		});
	}

	public void lock(final PK id, final LockModeType lockMode) {
		// Loads the entity first because lock needs a managed instance rather than an id.
		final E entity = find(id);
		getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				em.lock(entity, lockMode);
				return null;
			}
		});
	}

	public List<E> findAll() {
		// Relies on the entity name matching the simple class name, which is the JPA default when
		// @Entity sets no name.
		return getJpaTemplate().find("select p from " + entityClass.getSimpleName() + " as p");
	}

	public List<E> executeFinder(Method method, Object[] queryArgs) {
		// For a User entity, findByEmail(x) runs the named query User.findByEmail with x bound to
		// ?1.
		String queryName = queryNameFromMethod(method);
		return getJpaTemplate().findByNamedQuery(queryName, queryArgs);
	}

	public String queryNameFromMethod(Method finderMethod) {
		return entityClass.getSimpleName() + "." + finderMethod.getName();
	}

	@SuppressWarnings("unchecked")
	public List<E> executePageFinder(Method method, final int start, final int limit, final Object[] values) {
		final String queryName = pageQueryNameFromMethod(method);
		// A limit of zero or less means no paging: start is ignored and every matching row is
		// returned.
		if (limit <= 0) {
			return getJpaTemplate().findByNamedQuery(queryName, values);
		}
		return getJpaTemplate().executeFind(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				// start is a zero-based row offset and limit the page size, e.g. start 40 and
				// limit 20 return rows 41 to 60.
				Query queryObject = em.createNamedQuery(queryName).setFirstResult(start).setMaxResults(limit);
				if (values != null) {
					for (int i = 0; i < values.length; i++) {
						// Positional JPQL parameters count from 1, so argument i binds to ?(i+1).
						queryObject.setParameter(i + 1, values[i]);
					}
				}
				return queryObject.getResultList();
			}
		});
	}

	public String pageQueryNameFromMethod(Method finderMethod) {
		String name = finderMethod.getName();
		if (!name.startsWith("pageFind"))
			throw new IllegalArgumentException("page finder method name must starts with 'pageFind' : " + name);
		// The eight characters of the pageFind prefix are cut, so pageFindByName on User maps to
		// User.findByName and shares the unpaged finder's named query.
		return entityClass.getSimpleName() + ".find" + name.substring(8);
	}

	@SuppressWarnings("unchecked")
	public List executeQueryList(Method method, Object[] queryArgs) throws NonUniqueResultException {
		String queryName = queryNameFromMethod(method);
		return getJpaTemplate().findByNamedQuery(queryName, queryArgs);
	}

	public Object executeQuery(final Method method, final Object[] queryArgs) throws NonUniqueResultException {
		final String queryName = queryNameFromMethod(method);
		return getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery(queryName);
				for (int i = 0; i < queryArgs.length; i++) {
					query = query.setParameter(i + 1, queryArgs[i]);
				}
				try {
					// No match yields null instead of an exception; more than one match still
					// throws NonUniqueResultException.
					return query.getSingleResult();
				} catch (NoResultException e) {
				}
				return null;
			}
		});
	}

	public Integer executeUpdate(final Method method, final Object[] queryArgs) {
		final String queryName = queryNameFromMethod(method);
		return (Integer) getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				// Bulk updates need an active transaction, so the EntityManager is joined to the
				// current one before executeUpdate.
				em.joinTransaction();
				Query query = em.createNamedQuery(queryName);
				for (int i = 0; i < queryArgs.length; i++) {
					query = query.setParameter(i + 1, queryArgs[i]);
				}
				int result = query.executeUpdate();
				// Returns the number of rows the update or delete changed.
				return new java.lang.Integer(result);

			}
		});
	}
	
	public void flush() {
		getJpaTemplate().flush();
	}
	
	public void clear() {
		getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				// Detaches every managed entity; changes not yet flushed are dropped.
				em.clear();
				return null;
			}
		});
	}

	public boolean contains(final E entity) {
		return (Boolean) getJpaTemplate().execute(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				// True only when the instance is managed by this persistence context, not merely
				// when a row with its id exists.
				return Boolean.valueOf(em.contains(entity));
			}
		});
	}
}
