package com.dortanex.infrastructure.rio.space.component;

import com.dortanex.infrastructure.jini.space.RetryDelayer;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Read;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.LeaseTimeCalculator;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.EntryAsylum;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.impl.FileDumpEntryAsylum;
import com.dortanex.infrastructure.jini.transactions.TransactionUtility;
import com.dortanex.util.duration.DurationUtility;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jini.core.entry.Entry;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.Transaction;
import net.jini.space.JavaSpace05;

import org.rioproject.associations.Association;
import org.rioproject.bean.PostUnAdvertise;
import org.rioproject.bean.PreAdvertise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a space component: a plain class whose public methods with every parameter marked
 * {@link Take} or {@link Read} are handlers. On start the component gets its {@link Parameter}
 * values and its {@link PostConstruct} call; then each handler runs in a loop of its own, one
 * transaction a pass: the first parameter's entry is waited for, each further one is waited for up
 * to its waitUpTo (null is passed when none came, or when a bound value is null), the handler is
 * called, every entry it returns is written with the lease the entry asks for (an expired one is
 * not written), and the transaction commits. When anything fails the transaction is aborted, so
 * the entries taken go back to the space, and the pass is retried after a delay.
 */
public class SpaceComponentAdaptor<T> {

	protected SpaceComponentAdaptor(T component) {
		this.component = component;
	}

	public void setSpace(Association<JavaSpace05> space) {
		this.space = space;
	}

	public void setTransactionUtility(Association<TransactionUtility> transactionUtility) {
		this.transactionUtility = transactionUtility;
	}

	/**
	 * The deployment's values, by parameter name; read on start.
	 */
	public void setParameters(Map<String, String> parameters) {
		this.parameters = new HashMap<String, String>(parameters);
	}

	@PreAdvertise
	public void start() throws Exception {
		applyParameters(component, parameters);
		invokeAnnotated(component, PostConstruct.class);
		List<Handler> handlers = new ArrayList<Handler>();
		for (Method method : component.getClass().getMethods()) {
			if (isHandler(method)) {
				handlers.add(new Handler(method));
			}
		}
		executorService = Executors.newFixedThreadPool(Math.max(1, handlers.size()));
		for (final Handler handler : handlers) {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					handler.loop();
				}
			});
		}
		logger.info("Started " + component.getClass().getSimpleName() + " with " + handlers.size() + " handler(s)");
	}

	@PostUnAdvertise
	public void stop() throws Exception {
		if (executorService != null) {
			executorService.shutdownNow();
			executorService.awaitTermination(TRIGGER_WAIT_MS * 2, TimeUnit.MILLISECONDS);
		}
		invokeAnnotated(component, PreDestroy.class);
		logger.info("Stopped " + component.getClass().getSimpleName());
	}

	/**
	 * Calls each {@link Parameter} setter of the target that has a value: by the annotation's
	 * name, else by the setter's property name. A String, a Long (or long), or a Map of
	 * collections written as "key=value1,value2; key2=value3". A required parameter without a
	 * value stops the start.
	 */
	public static void applyParameters(Object target, Map<String, String> values) throws Exception {
		for (Method setter : target.getClass().getMethods()) {
			Parameter parameter = setter.getAnnotation(Parameter.class);
			if (parameter != null) {
				String name = parameter.name().isEmpty() ? propertyName(setter) : parameter.name();
				String value = values.get(name);
				if (value != null) {
					setter.invoke(target, convert(value, setter.getParameterTypes()[0]));
				} else if (parameter.required()) {
					throw new IllegalStateException("The required parameter " + name + " of " + target.getClass().getName() + " has no value");
				}
			}
		}
	}

	private static String propertyName(Method setter) {
		String name = setter.getName().substring(3);
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	private static Object convert(String value, Class<?> type) {
		if (type == Long.class || type == long.class) {
			return Long.valueOf(value.trim());
		} else if (Map.class.isAssignableFrom(type)) {
			Map<String, Collection<String>> map = new LinkedHashMap<String, Collection<String>>();
			for (String entry : value.split(";")) {
				if (!entry.trim().isEmpty()) {
					String[] keyAndValues = entry.split("=", 2);
					List<String> items = new ArrayList<String>();
					for (String item : keyAndValues[1].split(",")) {
						items.add(item.trim());
					}
					map.put(keyAndValues[0].trim(), items);
				}
			}
			return map;
		}
		return value;
	}

	private static boolean isHandler(Method method) {
		if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() == 0) return false;
		for (Annotation[] annotations : method.getParameterAnnotations()) {
			if (slotAnnotation(annotations) == null) return false;
		}
		return true;
	}

	private static Annotation slotAnnotation(Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			if (annotation instanceof Take || annotation instanceof Read) return annotation;
		}
		return null;
	}

	/**
	 * Calls the target's public methods that carry the annotation, throwing what they throw.
	 */
	public static void invokeAnnotated(Object target, Class<? extends Annotation> annotation) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.isAnnotationPresent(annotation)) {
				try {
					method.invoke(target);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
	}

	/**
	 * One parameter of a handler: how its entry is found.
	 */
	private final class Slot {
		final boolean take;
		final Class<?> type;
		final String id;
		final String template;
		final Long waitMs;
		final List<String[]> binds = new ArrayList<String[]>();

		Slot(Class<?> type, Annotation annotation) {
			this.type = type;
			this.take = annotation instanceof Take;
			this.id = take ? ((Take) annotation).id() : ((Read) annotation).id();
			this.template = take ? ((Take) annotation).template() : ((Read) annotation).template();
			String waitUpTo = take ? ((Take) annotation).waitUpTo() : ((Read) annotation).waitUpTo();
			this.waitMs = waitUpTo.isEmpty() ? null : DurationUtility.asMilliseconds(waitUpTo);
			Matcher matcher = BIND.matcher(take ? ((Take) annotation).bind() : ((Read) annotation).bind());
			while (matcher.find()) {
				binds.add(new String[] { matcher.group(1), matcher.group(2).trim() });
			}
		}

		/**
		 * The template with its binds, or null when a bound value is null: nothing can match.
		 */
		Entry template(Map<String, Object> aliases) throws Exception {
			Entry template = (Entry) (this.template.isEmpty() ? type.getDeclaredConstructor().newInstance()
					: get(component, this.template));
			for (String[] bind : binds) {
				Object value = resolve(bind[1], aliases);
				if (value == null) return null;
				template.getClass().getField(bind[0]).set(template, value);
			}
			return template;
		}

		Entry fetch(Map<String, Object> aliases, Transaction transaction, long waitMs) throws Exception {
			Entry template = template(aliases);
			if (template == null) return null;
			JavaSpace05 javaSpace = space.getService();
			return take ? javaSpace.take(template, transaction, waitMs) : javaSpace.read(template, transaction, waitMs);
		}
	}

	/**
	 * A literal ('text'), a parameter ($parameters.name) or a path from an earlier parameter's
	 * entry (alias.field.field), through public fields or getters.
	 */
	private Object resolve(String expression, Map<String, Object> aliases) throws Exception {
		if (expression.startsWith("'")) {
			return expression.substring(1, expression.length() - 1);
		} else if (expression.startsWith(PARAMETERS)) {
			return parameters.get(expression.substring(PARAMETERS.length()));
		}
		String[] path = expression.split("\\.");
		Object value = aliases.get(path[0]);
		for (int i = 1; i < path.length && value != null; i++) {
			try {
				value = value.getClass().getField(path[i]).get(value);
			} catch (NoSuchFieldException e) {
				value = get(value, path[i]);
			}
		}
		return value;
	}

	/**
	 * The value of the target's bean property, through its getter.
	 */
	private static Object get(Object target, String property) throws Exception {
		return target.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)).invoke(target);
	}

	private final class Handler {
		final Method method;
		final List<Slot> slots = new ArrayList<Slot>();

		Handler(Method method) {
			this.method = method;
			Annotation[][] annotations = method.getParameterAnnotations();
			for (int i = 0; i < annotations.length; i++) {
				slots.add(new Slot(method.getParameterTypes()[i], slotAnnotation(annotations[i])));
			}
		}

		void loop() {
			String name = component.getClass().getSimpleName() + "." + method.getName();
			RetryDelayer retryDelayer = new RetryDelayer();
			while (!executorService.isShutdown()) {
				Transaction transaction = null;
				try {
					transaction = transactionUtility.getService().createNewTransaction(TRANSACTION_LEASE_MS).transaction;
					if (pass(name, transaction)) {
						transaction.commit(COMPLETION_WAIT_MS);
					} else {
						transaction.abort(COMPLETION_WAIT_MS);
					}
				} catch (UnusableEntryException e) {
					logger.error(name + ": an entry could not be read and leaves the space", e);
					asylum.commitBecauseOf(e);
					try {
						transaction.commit(COMPLETION_WAIT_MS);
					} catch (Exception ignored) {
					}
				} catch (Exception e) {
					boolean stopping = Thread.interrupted() || executorService.isShutdown();
					try {
						if (transaction != null) transaction.abort(COMPLETION_WAIT_MS);
					} catch (Exception ignored) {
					}
					if (stopping) break;
					logger.error(name + " failed, its entries go back to the space", e instanceof InvocationTargetException ? e.getCause() : e);
					retryDelayer.indicateRetry();
				}
			}
		}

		/**
		 * True when the handler was called and its outputs were written.
		 */
		boolean pass(String name, Transaction transaction) throws Exception {
			Map<String, Object> aliases = new HashMap<String, Object>();
			Object[] arguments = new Object[slots.size()];
			for (int i = 0; i < slots.size(); i++) {
				Slot slot = slots.get(i);
				long waitMs = i == 0 ? TRIGGER_WAIT_MS : slot.waitMs == null ? JavaSpace05.NO_WAIT : slot.waitMs;
				arguments[i] = slot.fetch(aliases, transaction, waitMs);
				if (i == 0 && arguments[i] == null) return false;
				if (!slot.id.isEmpty()) aliases.put(slot.id, arguments[i]);
			}
			logger.debug(name + " handles " + arguments[0]);
			Object returned = method.invoke(component, arguments);
			Collection<?> outputs = returned == null ? Collections.emptyList() : returned instanceof Collection ? (Collection<?>) returned : Collections.singletonList(returned);
			for (Object output : outputs) {
				Entry entry = (Entry) output;
				long lease = LeaseTimeCalculator.calculateLeaseTime(entry);
				if (lease > 0) {
					space.getService().write(entry, transaction, lease);
				} else {
					logger.debug(name + ": " + entry.getClass().getSimpleName() + " has expired and is not written");
				}
			}
			return true;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(SpaceComponentAdaptor.class);

	private static final Pattern BIND = Pattern.compile("\\s*(\\w+)\\s*=\\s*('[^']*'|[^,]+)\\s*,?");
	private static final String PARAMETERS = "$parameters.";
	/**
	 * How long a pass waits for its first entry before it checks for a stop and starts over.
	 */
	private static final long TRIGGER_WAIT_MS = 5000;
	/**
	 * Longer than every wait inside a pass, so that Mahalo does not abort a pass still running.
	 */
	private static final long TRANSACTION_LEASE_MS = 5 * 60 * 1000;
	private static final long COMPLETION_WAIT_MS = 30000;

	private final T component;
	private Association<JavaSpace05> space;
	private Association<TransactionUtility> transactionUtility;
	private Map<String, String> parameters = new HashMap<String, String>();
	private ExecutorService executorService;
	private final EntryAsylum asylum = new FileDumpEntryAsylum();
}
