/*
 * Generic per-entity DAO contract over one entity type and its primary key type; the isFlush
 * overloads choose whether to flush after the write.
 */
package com.pelvirio.bpms.jpa;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityNotFoundException;
import javax.persistence.LockModeType;

public interface GenericJpaDao <E,PK extends Serializable> {
	public E find(PK id);

	public E findOrException(PK id) throws EntityNotFoundException;

	public E getReference(PK id);

	public void persist(E entity, boolean isFlush);

	/**
	 * GenericJpaDaoImpl flushes after this one-argument form, and likewise after the one-argument
	 * merge and remove.
	 */
	public void persist(E entity);

	public E merge(E entity);

	public E merge(E entity, boolean isFlush);

	public void remove(E entity);

	public void remove(E entity, boolean isFlush);

	public void refresh(E entity);

	public void lock(E entity, LockModeType lockModeType);

	public void lock(PK id, LockModeType lockModeType);

	public List<E> findAll();

	public void flush();

	public void clear();

	public boolean contains(E entity);
}
