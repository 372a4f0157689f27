/*
 * Runtime-retained class annotation naming a model's database table; because it is inherited,
 * subclasses of an annotated class also report it.
 */
package it.fenbetra.mycars.Models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Entity annotation
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
    String name() default "";
    String table();
}
