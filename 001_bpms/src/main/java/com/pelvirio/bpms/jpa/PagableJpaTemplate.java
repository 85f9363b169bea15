package com.pelvirio.bpms.jpa;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.orm.jpa.JpaTemplate;

/**
 * The template CustomJpaDaoSupport hands out. It adds no member of its own: the paging callers
 * (GenericJpaDaoImpl.executePageFinder and the search services) page through their own JpaCallback
 * with setFirstResult and setMaxResults.
 */
public class PagableJpaTemplate extends JpaTemplate {

	public PagableJpaTemplate(EntityManagerFactory entityManagerFactory) {
		super(entityManagerFactory);
	}

	public PagableJpaTemplate(EntityManager entityManager) {
		super(entityManager);
	}
}
