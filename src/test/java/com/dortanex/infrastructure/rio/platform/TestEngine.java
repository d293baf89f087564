/*
 * Starts an engine from deployment/engine.properties for tests, and offers helpers that build
 * requests and query its JavaSpace. start loads the properties and picks two free loopback ports,
 * one for the web address and one for the lookup service. It points the web and liaison channel
 * URLs at the web port, overrides the conclusion time offset, and applies the caller's settings
 * last so they win. Only then does it start the Deployment, stopping it again if starting throws.
 * The web and lookup addresses go into static fields, so they describe only the most recently
 * started engine.
 */
package com.dortanex.infrastructure.rio.platform;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.approval.contact.ContactRole;
import com.dortanex.approval.contact.PersonName;
import com.dortanex.approval.contact.PersonalInfo;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.GetApprovalStateRequest;
import com.dortanex.approval.engine.GetApprovalStateResponse;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;
import net.jini.space.MatchSet;

/**
 * The engine of deployment/engine.properties, deployed in the test JVM on free ports of its own
 * (River frees its port only a while after it stops) with the given settings ("key = value")
 * changed, and what its tests ask it.
 */
public final class TestEngine {

	/**
	 * Where the latest engine serves its evaluation pages, and its lookup service.
	 */
	public static String web;
	/**
	 * Set on every start from the lookup port, in jini URL form.
	 */
	public static String lookupLocator;

	private TestEngine() {
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system choose a free port. The socket is closed on return, so
		// the engine can bind that port itself.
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
		int lookupPort = freePort();
		lookupLocator = "jini://localhost:" + lookupPort;
		properties.setProperty("lookup.port", String.valueOf(lookupPort));
		properties.setProperty("web.url", web);
		properties.setProperty("nominatedLiaison.httpChannelUrl", web + "resources/evaluation/{evaluationRequestId}");
		properties.setProperty("organisationLiaison.httpChannelUrl", web + "resources/evaluation/{evaluationRequestId}");
		// The engine file's own value for this setting is replaced, though a caller's setting may
		// override it again.
		properties.setProperty("director.reasonableConclusionTimeOffset", "1");
		for (String setting : settings) {
			// Splitting with a limit of 2 keeps any later '=' in the value, so "a = b = c" sets a
			// to "b = c". "beans = " gives key "beans" and an empty value. A setting with no '='
			// fails at keyAndValue[1] with ArrayIndexOutOfBoundsException.
			String[] keyAndValue = setting.split("=", 2);
			properties.setProperty(keyAndValue[0].trim(), keyAndValue[1].trim());
		}
		Deployment deployment = new Deployment(properties);
		try {
			deployment.start();
		} catch (Exception e) {
			// Stopping the half-started deployment releases what it did start before the exception
			// is rethrown.
			deployment.stop();
			throw e;
		}
		return deployment;
	}

	public static PersonalInfo person(String uri, String... contactUrls) {
		PersonalInfo person = new PersonalInfo();
		person.setUri(uri);
		PersonName name = new PersonName();
		// The first name is the uri's last path segment, so ".../staff/jdoe" gives "jdoe". A uri
		// with no '/' gives the whole string, since lastIndexOf returns -1.
		name.setFirstName(uri.substring(uri.lastIndexOf('/') + 1));
		person.setName(name);
		for (String url : contactUrls) {
			person.getContact().add(new ContactChannel(url, ContactRole.Work));
		}
		return person;
	}

	public static IndividualNomination evaluator(String name, String... contactUrls) {
		// The name becomes the last segment of a staff uri, and so also the person's first name.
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
		// The deadline is counted from the moment the request is built, not from when it is
		// written.
		request.requiredConclusionTime = Calendar.getInstance();
		request.requiredConclusionTime.add(Calendar.SECOND, seconds);
		return request;
	}

	/**
	 * The EvaluateRequests in the space for the approval, once there are count of them (or after
	 * 20 seconds).
	 */
	public static List<EvaluateRequest> evaluateRequests(JavaSpace05 space, String approvalId, int count) throws Exception {
		List<EvaluateRequest> found = new ArrayList<EvaluateRequest>();
		// Every 200 ms the space's EvaluateRequests are listed again and filtered by approval id.
		// This stops once count are found or 20 seconds pass. The list is cleared each round so
		// entries are not counted twice. It may hold fewer than count after a timeout, or more if
		// more match.
		for (long end = System.currentTimeMillis() + 20000; found.size() < count && System.currentTimeMillis() < end; Thread.sleep(200)) {
			found.clear();
			// The match set is leased for 10 seconds, with no limit on how many entries it
			// returns.
			MatchSet evaluateRequests = space.contents(Collections.singleton(new EvaluateRequest()), null, 10000, Long.MAX_VALUE);
			for (Entry next = evaluateRequests.next(); next != null; next = evaluateRequests.next()) {
				if (((EvaluateRequest) next).evaluationRequest.approvalRequest.id.equals(approvalId)) found.add((EvaluateRequest) next);
			}
		}
		return found;
	}

	/**
	 * Asks for the approval's state.
	 */
	public static GetApprovalStateResponse state(JavaSpace05 space, String approvalId, long waitMs) throws Exception {
		GetApprovalStateRequest request = Contextually.create(GetApprovalStateRequest.class);
		request.approvalId = approvalId;
		return ask(space, request, new GetApprovalStateResponse(), waitMs);
	}

	/**
	 * Writes the request and takes the response whose responseToId is the request's id.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Entry> T ask(JavaSpace05 space, Entry request, T responseTemplate, long waitMs) throws Exception {
		space.write(request, null, Lease.FOREVER);
		// Reflection copies the request's public id field into the template's public responseToId,
		// so the take matches only this request's response. A class without either field makes
		// this throw NoSuchFieldException. The take returns null if no response comes within
		// waitMs.
		responseTemplate.getClass().getField("responseToId").set(responseTemplate, request.getClass().getField("id").get(request));
		return (T) space.take(responseTemplate, null, waitMs);
	}
}
