package com.pelvirio.bpms.core.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named row that serialises one kind of work across transactions: LockDao.lock(name,
 * PESSIMISTIC_WRITE) holds the row until commit. The row must exist beforehand (for example
 * "USER_MANAGEMENT", locked by QuserService), because the lock is taken on the loaded entity.
 */
@Entity
@Table(name = "lock")
public class Lock {

	@Id
	private String id;

}
