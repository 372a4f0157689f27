/*
 * Class annotation kept at runtime that gives a model's REST path; unlike Entity, subclasses do
 * not inherit it.
 */
package it.fenbetra.mycars.Models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sync
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)

public @interface Sync {
    String restUrl();
}
