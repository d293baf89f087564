/*
 * Sends one request to the approval engine through its space and prints the answer. A request is
 * unmarshalled from an XML file (submit, withdraw) or built from an approval id (any other mode).
 * Missing fields are filled in, and the request is written with a lease that never ends. The
 * response is then taken with a template whose only set field, responseToId, is the request's id.
 * The exit status is 0 when a response arrived and 1 when none did.
 */
package com.dortanex.approval.example;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.GetApprovalStateRequest;
import com.dortanex.approval.engine.GetApprovalStateResponse;
import com.dortanex.approval.engine.GetApprovalStateResult;
import com.dortanex.approval.engine.WithdrawApprovalRequest;
import com.dortanex.approval.engine.WithdrawApprovalResponse;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.transit._2008a.corporate.CorporateTravelRequest;
import com.dortanex.util.duration.DurationUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.UUID;

import javax.xml.bind.JAXBContext;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;

/**
 * A caller of the running engine: writes one request into its space and prints the response it
 * takes back, matched by responseToId.
 * <pre>
 * submit approval-request.xml [within]    an ApprovalRequest; without a requiredConclusionTime in
 *                                         the file it must conclude within the ISO-8601 duration
 *                                         (PT1H by default); waits until then for the response
 * withdraw withdraw-request.xml [id]       a WithdrawApprovalRequest, for the approval id given
 * state approval-id                       a GetApprovalStateRequest
 * </pre>
 * The engine's lookup service is the system property lookup.locator (jini://localhost:4160).
 */
public class ApprovalClient {

	/**
	 * args[0] picks the mode and args[1] must always be present; args[2] is optional.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("lookup.locator", System.getProperty("lookup.locator", "jini://localhost:4160"));
		Deployment engine = new Deployment(settings);
		engine.start();
		JavaSpace05 space = engine.getSpace();

		ServiceRequestEntry request;
		ServiceResponseEntry<?, ?> template;
		// The base wait of 60 s covers withdraw and state; submit adds the time left until the
		// required conclusion.
		long waitMs = 60000;
		if (args[0].equals("submit")) {
			ApprovalRequest approvalRequest = (ApprovalRequest) read(args[1]);
			if (approvalRequest.requiredConclusionTime == null) {
				approvalRequest.requiredConclusionTime = Calendar.getInstance();
				// With the default "PT1H", the conclusion is set 3,600,000 ms from now.
				approvalRequest.requiredConclusionTime.setTimeInMillis(System.currentTimeMillis() + DurationUtility.asMilliseconds(args.length > 2 ? args[2] : "PT1H"));
			}
			if (approvalRequest.supportingInfo == null) {
				approvalRequest.supportingInfo = new ArrayList<>();
			}
			// A conclusion one hour away gives 60000 + 3600000 = 3,660,000 ms; a conclusion
			// already close shortens the wait below 60 s.
			waitMs += approvalRequest.requiredConclusionTime.getTimeInMillis() - System.currentTimeMillis();
			request = approvalRequest;
			template = new ApprovalResponse();
		} else if (args[0].equals("withdraw")) {
			WithdrawApprovalRequest withdrawApprovalRequest = (WithdrawApprovalRequest) read(args[1]);
			if (args.length > 2) {
				withdrawApprovalRequest.approvalId = args[2];
			}
			request = withdrawApprovalRequest;
			template = new WithdrawApprovalResponse();
		} else {
			GetApprovalStateRequest getApprovalStateRequest = new GetApprovalStateRequest();
			getApprovalStateRequest.approvalId = args[1];
			request = getApprovalStateRequest;
			template = new GetApprovalStateResponse();
		}
		// A file may carry its own id and createdAt; they are generated only when absent.
		if (request.id == null) {
			request.id = UUID.randomUUID().toString();
		}
		if (request.createdAt == null) {
			request.createdAt = Calendar.getInstance();
		}
		// Null template fields match anything, so responseToId alone ties the response to this
		// request, and the template's class selects the response type.
		template.responseToId = request.id;
		space.write(request, null, Lease.FOREVER);
		System.out.println("Wrote " + request);
		// take removes the response from the space and gives null once waitMs passes without a
		// match.
		Entry response = space.take(template, null, waitMs);
		System.out.println(response != null ? response : "No response within " + waitMs / 1000 + " s");
		// A state response without a result is printed only as the whole response above.
		if (response instanceof GetApprovalStateResponse && ((GetApprovalStateResponse) response).result != null) {
			GetApprovalStateResult state = ((GetApprovalStateResponse) response).result;
			System.out.println("State " + state.getProcessState() + ", completion type " + state.getProcessCompletionType() + ", conclusion " + state.getConclusion() + ", history:");
			for (EvaluationEvent event : state.getEvaluationHistory()) {
				System.out.println("  " + event);
			}
		}
		System.exit(response != null ? 0 : 1);
	}

	/**
	 * The root element of the file decides which of the three classes comes back; the caller's
	 * cast fails if the file holds another type.
	 */
	private static Object read(String file) throws Exception {
		return JAXBContext.newInstance(ApprovalRequest.class, WithdrawApprovalRequest.class, CorporateTravelRequest.class)
				.createUnmarshaller().unmarshal(new File(file));
	}
}
