// Stand-in for Rio's org.rioproject.bean.PreAdvertise (Rio is not served anywhere): called by the start.
package org.rioproject.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PreAdvertise {
}
