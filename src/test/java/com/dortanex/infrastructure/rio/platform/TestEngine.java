package com.dortanex.infrastructure.rio.platform;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.approval.contact.ContactRole;
import com.dortanex.approval.contact.PersonName;
import com.dortanex.approval.contact.PersonalInfo;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Properties;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;

/**
 * The engine of deployment/engine.properties, deployed in the test JVM on free ports of its own
 * (River frees its port only a while after it stops) with the given settings ("key = value")
 * changed, and what its tests ask it.
 */
public final class TestEngine {

	/**
	 * Where the latest engine serves its evaluation pages.
	 */
	public static String web;

	private TestEngine() {
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	public static Deployment start(String... settings) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("deployment/engine.properties")) {
			properties.load(in);
		}
		web = "http://localhost:" + freePort() + "/approvalevaluation/";
		properties.setProperty("lookup.port", String.valueOf(freePort()));
		properties.setProperty("web.url", web);
		properties.setProperty("nominatedLiaison.httpChannelUrl", web + "resources/evaluation/{evaluationRequestId}");
		properties.setProperty("organisationLiaison.httpChannelUrl", web + "resources/evaluation/{evaluationRequestId}");
		properties.setProperty("director.reasonableConclusionTimeOffset", "1");
		for (String setting : settings) {
			String[] keyAndValue = setting.split("=", 2);
			properties.setProperty(keyAndValue[0].trim(), keyAndValue[1].trim());
		}
		Deployment deployment = new Deployment(properties);
		try {
			deployment.start();
		} catch (Exception e) {
			deployment.stop();
			throw e;
		}
		return deployment;
	}

	public static PersonalInfo person(String uri, String... contactUrls) {
		PersonalInfo person = new PersonalInfo();
		person.setUri(uri);
		PersonName name = new PersonName();
		name.setFirstName(uri.substring(uri.lastIndexOf('/') + 1));
		person.setName(name);
		for (String url : contactUrls) {
			person.getContact().add(new ContactChannel(url, ContactRole.Work));
		}
		return person;
	}

	public static IndividualNomination evaluator(String name, String... contactUrls) {
		return new IndividualNomination(new EvaluatorInfo(person("http://www.company.example/staff/" + name, contactUrls)));
	}

	/**
	 * A request of the nominated route that must conclude within the given seconds.
	 */
	public static ApprovalRequest nominated(int seconds, EvaluatorNomination nomination) {
		ApprovalRequest request = Contextually.create(ApprovalRequest.class);
		request.organisation = "http://www.company.example";
		request.businessRequest = "A trip to Cape Town";
		request.messageToEvaluator = "Please approve my trip.";
		request.requestedBy = person("http://www.company.example/staff/jdoe", "mailto:jdoe@company.example");
		request.evaluationStrategy = new NominatedEvaluators(nomination);
		request.requiredConclusionTime = Calendar.getInstance();
		request.requiredConclusionTime.add(Calendar.SECOND, seconds);
		return request;
	}

	/**
	 * Writes the request and takes the response whose responseToId is the request's id.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Entry> T ask(JavaSpace05 space, Entry request, T responseTemplate, long waitMs) throws Exception {
		space.write(request, null, Lease.FOREVER);
		responseTemplate.getClass().getField("responseToId").set(responseTemplate, request.getClass().getField("id").get(request));
		return (T) space.take(responseTemplate, null, waitMs);
	}
}
