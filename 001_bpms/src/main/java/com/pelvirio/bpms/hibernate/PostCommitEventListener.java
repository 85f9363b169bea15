package com.pelvirio.bpms.hibernate;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.event.EventSource;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;

/**
 * Calls the entity methods marked {@link PostCommitInsert}, {@link PostCommitUpdate} or
 * {@link PostCommitDelete} after the transaction that flushed the insert, update or delete has
 * committed. Each event registers a synchronization on the session's transaction, which runs the
 * methods only when the transaction ends committed, so a rollback calls nothing.
 * <p>
 * Registered in persistence.xml as a post-insert, post-update and post-delete listener, next to
 * the JPA callback listeners of the same types.
 */
public class PostCommitEventListener implements PostInsertEventListener, PostUpdateEventListener,
		PostDeleteEventListener {

	@Override
	public void onPostInsert(PostInsertEvent event) {
		register(event.getSession(), event.getEntity(), PostCommitInsert.class);
	}

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		register(event.getSession(), event.getEntity(), PostCommitUpdate.class);
	}

	@Override
	public void onPostDelete(PostDeleteEvent event) {
		register(event.getSession(), event.getEntity(), PostCommitDelete.class);
	}

	private void register(EventSource session, final Object entity, Class<? extends Annotation> annotation) {
		final List<Method> methods = new ArrayList<Method>();
		for (Method method : entity.getClass().getMethods()) {
			if (method.isAnnotationPresent(annotation)) {
				methods.add(method);
			}
		}
		if (methods.isEmpty()) {
			return;
		}
		session.getTransaction().registerSynchronization(new Synchronization() {
			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status != Status.STATUS_COMMITTED) {
					return;
				}
				for (Method method : methods) {
					try {
						method.invoke(entity);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						throw new IllegalStateException(e.getCause());
					}
				}
			}
		});
	}
}
