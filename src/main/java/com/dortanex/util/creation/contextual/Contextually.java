package com.dortanex.util.creation.contextual;

import com.dortanex.infrastructure.jini.space.EventEntry;
import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.infrastructure.jini.space.soa.ProcessState;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.producer.Producer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.UUID;

/**
 * Creates objects in the context of others, so that what belongs together is linked:
 * <ul>
 * <li>a process is Active; created from a request, it takes the request's id and keeps it in
 * startedBy;</li>
 * <li>a request created from a process names it in sourceProcess and its ownerComponent in
 * sourceComponent;</li>
 * <li>a response created from a request carries it in responseTo and responseToId, and is
 * addressed to the request's sourceProcess and sourceComponent;</li>
 * <li>an event created from a process or a request names its id in inContextOf.</li>
 * </ul>
 * Entries get a new unique id (a process without a request too) and createdAt; then every
 * {@link ContextuallySet} field is filled from the context.
 */
public final class Contextually {

	private Contextually() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> type, Object... context) {
		T created;
		try {
			created = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + type.getName(), e);
		}
		String id = UUID.randomUUID().toString();
		Calendar now = Calendar.getInstance();
		if (created instanceof ServiceRequestEntry) {
			ServiceRequestEntry request = (ServiceRequestEntry) created;
			request.id = id;
			request.createdAt = now;
			for (Object each : context) {
				if (each instanceof ProcessEntry) {
					request.sourceProcess = ((ProcessEntry<?>) each).id;
					request.sourceComponent = ((ProcessEntry<?>) each).ownerComponent;
				}
			}
		} else if (created instanceof ServiceResponseEntry) {
			ServiceResponseEntry<?, ?> response = (ServiceResponseEntry<?, ?>) created;
			response.id = id;
			response.createdAt = now;
			for (Object each : context) {
				if (each instanceof ServiceRequestEntry) {
					ServiceRequestEntry request = (ServiceRequestEntry) each;
					response.responseTo = request;
					response.responseToId = request.id;
					response.destinationProcess = request.sourceProcess;
					response.destinationComponent = request.sourceComponent;
				}
			}
		} else if (created instanceof ProcessEntry) {
			ProcessEntry<ServiceRequestEntry> process = (ProcessEntry<ServiceRequestEntry>) created;
			process.id = id;
			process.createdAt = now;
			process.state = ProcessState.Active;
			for (Object each : context) {
				if (each instanceof ServiceRequestEntry) {
					process.startedBy = (ServiceRequestEntry) each;
					process.id = process.startedBy.id;
				}
			}
		} else if (created instanceof EventEntry) {
			EventEntry event = (EventEntry) created;
			event.id = id;
			event.createdAt = now;
			for (Object each : context) {
				if (each instanceof ProcessEntry) {
					event.inContextOf = ((ProcessEntry<?>) each).id;
				} else if (each instanceof ServiceRequestEntry) {
					event.inContextOf = ((ServiceRequestEntry) each).id;
				}
			}
		}
		for (Class<?> level = type; level != null; level = level.getSuperclass()) {
			for (Field field : level.getDeclaredFields()) {
				ContextuallySet contextuallySet = field.getAnnotation(ContextuallySet.class);
				if (contextuallySet != null) {
					fill(created, field, contextuallySet, context);
				}
			}
		}
		return created;
	}

	private static void fill(Object created, Field field, ContextuallySet contextuallySet, Object[] context) {
		try {
			Object value = null;
			for (Object each : context) {
				if (value == null && each != null) {
					value = contextuallySet.sourceAnnotation() == Annotation.class ? valueNamed(each, field.getName())
							: valueAnnotated(each, contextuallySet.sourceAnnotation());
				}
			}
			if (value != null && !field.getType().isInstance(value)) {
				value = null;
			}
			if (contextuallySet.producer() != Producer.class) {
				value = produce(contextuallySet.producer(), field.getType(), value);
			} else if (value == null && contextuallySet.defaultProducer() != Producer.class) {
				value = produce(contextuallySet.defaultProducer(), field.getType(), null);
			}
			// A Calendar is changed in place by its users, so each object gets its own.
			if (value instanceof Calendar) {
				value = ((Calendar) value).clone();
			}
			if (value != null) {
				field.setAccessible(true);
				field.set(created, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot set " + field, e);
		}
	}

	private static Object produce(Class<? extends Producer> producer, Class<?> type, Object contextValue) throws ReflectiveOperationException {
		return producer.getDeclaredConstructor().newInstance().produce(type, contextValue);
	}

	/**
	 * The context's public field of that name, else its getter, else null.
	 */
	private static Object valueNamed(Object context, String name) throws ReflectiveOperationException {
		try {
			return context.getClass().getField(name).get(context);
		} catch (NoSuchFieldException e) {
			try {
				return context.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(context);
			} catch (NoSuchMethodException noGetter) {
				return null;
			}
		}
	}

	private static Object valueAnnotated(Object context, Class<? extends Annotation> annotation) throws ReflectiveOperationException {
		for (Class<?> level = context.getClass(); level != null; level = level.getSuperclass()) {
			for (Field field : level.getDeclaredFields()) {
				if (field.isAnnotationPresent(annotation)) {
					field.setAccessible(true);
					return field.get(context);
				}
			}
		}
		return null;
	}
}
