/*
 * Makes the JPA template of this DAO support a PagableJpaTemplate, whichever of an
 * EntityManagerFactory or an EntityManager the support is built from.
 */
package com.pelvirio.bpms.jpa;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class CustomJpaDaoSupport extends JpaDaoSupport {

	@Override
	protected JpaTemplate createJpaTemplate(EntityManagerFactory entityManagerFactory) {
		return new PagableJpaTemplate(entityManagerFactory);
	}

	@Override
	protected JpaTemplate createJpaTemplate(EntityManager entityManager) {
		return new PagableJpaTemplate(entityManager);
	}
}
