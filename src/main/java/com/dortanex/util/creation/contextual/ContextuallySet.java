package com.dortanex.util.creation.contextual;

import com.dortanex.util.creation.contextual.producer.Producer;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that {@link Contextually#create} fills from the context object: by default from the
 * context's field (or getter) of the same name; with sourceAnnotation, from the context's field
 * carrying that annotation. A producer is always called with the value found (which may be null);
 * a defaultProducer only when no value was found. The defaults (Producer and Annotation
 * themselves) mean none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ContextuallySet {
	Class<? extends Producer> producer() default Producer.class;

	Class<? extends Producer> defaultProducer() default Producer.class;

	Class<? extends Annotation> sourceAnnotation() default Annotation.class;
}
