package it.fenbetra.mycars.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field annotation holding a name, readable at runtime.
 * */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldName {
	/**
	 * No default is declared, so every use of the annotation must supply a name.
	 */
	public abstract String name();
}
