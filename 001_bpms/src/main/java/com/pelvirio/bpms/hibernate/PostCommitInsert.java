package com.pelvirio.bpms.hibernate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument entity method that runs once the transaction in which the entity was
 * inserted has committed; not on rollback.
 *
 * @see com.pelvirio.bpms.hibernate.PostCommitEventListener
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PostCommitInsert {

}
