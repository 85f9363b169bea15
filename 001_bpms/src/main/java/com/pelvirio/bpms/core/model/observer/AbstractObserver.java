package com.pelvirio.bpms.core.model.observer;

/**
 * Every callback is a no-op, so subclasses override only the events they need.
 */
public abstract class AbstractObserver<T> implements Observer<T> {


	@Override
	public void afterCommit(T subject) {
		// default implement does nothing.
	}

	@Override
	public void beforeRemove(T subject) {
		// default implement does nothing.
	}

	@Override
	public void afterMerge(T subject) {
		// default implement does nothing.
	}

	@Override
	public void afterPersist(T subject) {
		// default implement does nothing.
	}

	
}
