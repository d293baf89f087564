package com.dortanex.infrastructure.jini.space.component.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A handler parameter whose entry is taken from the space.
 * <ul>
 * <li>id: the name by which later parameters' binds refer to this entry;</li>
 * <li>bind: comma-separated "field = expression" assignments on the template, the expression being
 * a 'literal', $parameters.name or alias.path through an earlier parameter's entry;</li>
 * <li>template: the component property whose getter gives the template (else new Type());</li>
 * <li>waitUpTo: an ISO-8601 duration to wait for the entry; null is passed when none came.</li>
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Take {
	String id() default "";

	String bind() default "";

	String template() default "";

	String waitUpTo() default "";
}
