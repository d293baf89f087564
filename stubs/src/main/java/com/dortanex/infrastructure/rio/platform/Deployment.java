// Stand-in for the Rio platform (not served anywhere): starts a deployment file's beans the way Rio starts an OpString's.
package com.dortanex.infrastructure.rio.platform;

import com.dortanex.infrastructure.jini.transactions.TransactionUtility;
import com.dortanex.infrastructure.jini.transactions.impl.TransactionManagerUtility;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

import com.sun.net.httpserver.HttpServer;
import com.sun.jini.admin.DestroyAdmin;
import com.sun.jini.start.LifeCycle;
import com.sun.jini.start.ServiceProxyAccessor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.jini.admin.Administrable;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.rioproject.associations.Association;
import org.rioproject.bean.PostUnAdvertise;
import org.rioproject.bean.PreAdvertise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a deployment file (Java properties) and does Rio's part:
 * <ul>
 * <li>starts Reggie, Outrigger and Mahalo in this JVM on the loopback address, the lookup service
 * on port "lookup.port" (4160 by default), or, when "lookup.locator" names a running engine's
 * lookup service (jini://localhost:4160), finds that engine's space and transaction manager;</li>
 * <li>creates each bean named in "beans" from "name.class", hands it the space and the transaction
 * utility (setSpace, setTransactionUtility) and the values "name.parameter", calls its
 * {@link PreAdvertise} methods, and serves it over HTTP at "name.url" when it has one;</li>
 * <li>calls the beans' {@link PostUnAdvertise} methods and stops River on shutdown.</li>
 * </ul>
 */
public class Deployment {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		final Deployment deployment = new Deployment(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(deployment::stop));
		try {
			deployment.start();
		} catch (Exception e) {
			// River's threads would keep the JVM alive: the exit stops what was started.
			logger.error("Failed to deploy " + args[0], e);
			System.exit(1);
		}
		logger.info("Deployed " + args[0]);
	}

	public Deployment(Properties settings) {
		this.settings = settings;
	}

	public void start() throws Exception {
		String locator = settings.getProperty("lookup.locator");
		if (locator == null) {
			startRiver(Integer.parseInt(settings.getProperty("lookup.port", "4160")));
		} else {
			findRiver(locator);
		}
		for (String name : settings.getProperty("beans", "").split(",")) {
			if (!name.trim().isEmpty()) {
				deploy(name.trim());
			}
		}
	}

	public JavaSpace05 getSpace() {
		return space;
	}

	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	public synchronized void stop() {
		Collections.reverse(beans);
		for (Object bean : beans) {
			try {
				SpaceComponentAdaptor.invokeAnnotated(bean, PostUnAdvertise.class);
			} catch (Exception e) {
				logger.error("Failed to stop " + bean, e);
			}
		}
		beans.clear();
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
		for (Object service : riverServices) {
			try {
				((DestroyAdmin) ((Administrable) ((ServiceProxyAccessor) service).getServiceProxy()).getAdmin()).destroy();
			} catch (Exception e) {
				logger.error("Failed to destroy " + service, e);
			}
		}
		riverServices.clear();
	}

	private void deploy(String name) throws Exception {
		Object bean = Class.forName(settings.getProperty(name + ".class")).getDeclaredConstructor().newInstance();
		Map<String, String> parameters = new HashMap<String, String>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(name + ".")) {
				parameters.put(key.substring(name.length() + 1), settings.getProperty(key));
			}
		}
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals("setSpace")) {
				method.invoke(bean, method.getParameterTypes()[0] == Association.class ? new Association<JavaSpace05>(space) : space);
			} else if (method.getName().equals("setTransactionUtility")) {
				method.invoke(bean, new Association<TransactionUtility>(transactionUtility));
			}
		}
		if (bean instanceof SpaceComponentAdaptor) {
			((SpaceComponentAdaptor<?>) bean).setParameters(parameters);
		} else {
			SpaceComponentAdaptor.applyParameters(bean, parameters);
		}
		SpaceComponentAdaptor.invokeAnnotated(bean, PreAdvertise.class);
		beans.add(bean);
		if (parameters.containsKey("url")) {
			servers.add(JdkHttpServerFactory.createHttpServer(URI.create(parameters.get("url")), new ResourceConfig().registerInstances(bean)));
			logger.info("Serving " + name + " at " + parameters.get("url"));
		}
	}

	private void startRiver(int port) throws Exception {
		String lookupLocators = "new net.jini.core.discovery.LookupLocator[] {new net.jini.core.discovery.LookupLocator(\"jini://localhost:" + port + "\")}";
		String[] configArgs = { Deployment.class.getResource("river.config").toExternalForm(),
				"com.sun.jini.reggie.initialUnicastDiscoveryPort=" + port,
				"com.sun.jini.outrigger.initialLookupLocators=" + lookupLocators,
				"com.sun.jini.mahalo.initialLookupLocators=" + lookupLocators };
		startRiverService("com.sun.jini.reggie.TransientRegistrarImpl", configArgs);
		space = (JavaSpace05) startRiverService("com.sun.jini.outrigger.TransientOutriggerImpl", configArgs);
		transactionManager = (TransactionManager) startRiverService("com.sun.jini.mahalo.TransientMahaloImpl", configArgs);
		transactionUtility = new TransactionManagerUtility(transactionManager);
		logger.info("River started, lookup service at jini://localhost:" + port);
	}

	private Object startRiverService(String className, String[] configArgs) throws Exception {
		Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(String[].class, LifeCycle.class);
		constructor.setAccessible(true);
		Object service = constructor.newInstance(configArgs, LIFE_CYCLE);
		riverServices.add(service);
		return ((ServiceProxyAccessor) service).getServiceProxy();
	}

	/**
	 * Right after the lookup service answers, the services may not be registered yet: asks again
	 * for up to half a minute.
	 */
	private void findRiver(String locator) throws Exception {
		ServiceRegistrar registrar = new LookupLocator(locator).getRegistrar(10000);
		for (int attempt = 0; attempt < 60 && (space == null || transactionManager == null); attempt++) {
			space = (JavaSpace05) registrar.lookup(new ServiceTemplate(null, new Class[] { JavaSpace05.class }, null));
			transactionManager = (TransactionManager) registrar.lookup(new ServiceTemplate(null, new Class[] { TransactionManager.class }, null));
			if (space == null || transactionManager == null) Thread.sleep(500);
		}
		if (space == null || transactionManager == null) {
			throw new IllegalStateException("No space and transaction manager registered at " + locator);
		}
		transactionUtility = new TransactionManagerUtility(transactionManager);
	}

	private static final LifeCycle LIFE_CYCLE = new LifeCycle() {
		@Override
		public boolean unregister(Object impl) {
			return true;
		}
	};

	private static final Logger logger = LoggerFactory.getLogger(Deployment.class);

	private final Properties settings;
	private JavaSpace05 space;
	private TransactionManager transactionManager;
	private TransactionUtility transactionUtility;
	private final List<Object> riverServices = new ArrayList<Object>();
	private final List<Object> beans = new ArrayList<Object>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
}
