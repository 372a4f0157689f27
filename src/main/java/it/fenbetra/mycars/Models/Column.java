/*
 * Field annotation, kept at runtime, that marks a table column; BaseModel finds columns by it,
 * sorts them by order and prints description in toString.
 */
package it.fenbetra.mycars.Models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
    String description() default "";
    /**
     * Sort key for getColumns; base fields use 1 and 2, subclass fields from 10.
     */
    int order();
    boolean nullable() default true;
    boolean autoincrement() default false;
    String default_value() default "";
    boolean synced_table_only() default false;
}
