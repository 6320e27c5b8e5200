// Stands in for the SAX filter pipeline library; holds only what the project calls.
package com.puck.utils.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a filter field as a pipeline parameter. A marker only: the filters read their parameters
 * from the map themselves.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {
	boolean required() default false;
}
