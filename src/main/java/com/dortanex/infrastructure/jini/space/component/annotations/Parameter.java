package com.dortanex.infrastructure.jini.space.component.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A component setter given a value from the deployment. The name defaults to the setter's
 * property name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Parameter {
	String name() default "";

	boolean required() default false;
}
