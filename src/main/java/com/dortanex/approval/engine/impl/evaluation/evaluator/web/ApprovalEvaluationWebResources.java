package com.dortanex.approval.engine.impl.evaluation.evaluator.web;

import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParseEvaluatorConstraintsRequest;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParseEvaluatorConstraintsResponse;
import com.dortanex.approval.engine.evaluation.evaluator.web.ApprovalEvaluation;
import com.dortanex.approval.engine.evaluation.liason.EvaluationProvidedNotification;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.LeaseTimeCalculator;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.util.creation.contextual.Contextually;
import com.dortanex.util.xml.bind.PolymorphicJAXBContextProducer;
import com.dortanex.xslt.utilities.XSLTTransform;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;
import javax.xml.bind.JAXBContext;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.jini.space.JavaSpace05;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful reference web resources implementation that facilitates communications
 * with an evaluator over HTTP. JAX-RS does not inherit the interface's class-level @Path, so it is
 * repeated here.
 */
@Path("resources")
public class ApprovalEvaluationWebResources implements ApprovalEvaluation {


    @Override
    public String getEvaluationView(String evaluationRequestId) throws RemoteException {
        logger.info("View requested for evaluation request " + evaluationRequestId);
        try {
            WebEvaluation template = new WebEvaluation();
            template.evaluationRequestId = evaluationRequestId;

            // check if there is a WebEvaluation for the requested evaluation request ID in the
            // space, retrieving a copy if it is there, leaving it in place for another operation
            // to handle (the WebEvaluatorProxy or evaluation submission)
            WebEvaluation evaluation = (WebEvaluation) space.readIfExists(template, null, 5000);
            if (evaluation != null) {
                logger.trace("WebEvaluation found for evaluation request " + evaluationRequestId);

                // marshal to XML and then use XSLT to generate the approval HTML view
                logger.trace("Marshalling evaluate request to XML");
                DOMResult result = new DOMResult();
                JAXBContext.newInstance(determineJaxbContext(evaluation.startedBy)).createMarshaller().marshal(evaluation.startedBy, result);
                logger.trace("Transforming evaluate request to HTML page");
                StringWriter writer = new StringWriter();
                StreamResult htmlResult = new StreamResult(writer);
                Map<String, Object> xsltParams = new HashMap<String, Object>();
                xsltParams.put("respondPostUrl", evaluation.startedBy.contactChannel.getUrl());
                XSLTTransform.transform(new DOMSource(result.getNode()), htmlResult, "com/dortanex/approval/web/messages/evaluateRequest-to-html-page.xsl", this.getClass().getClassLoader(), xsltParams);

                return writer.getBuffer().toString();
            } else {
                logger.warn("No WebEvaluation found for " + evaluationRequestId);
                return "Sorry, but the evaluation request you are looking for is no longer available - it may have been withdrawn, or an evaluation was already provided.";
            }
        } catch (Exception error) {
            throw new RuntimeException("Failed to retrieve evaluation " + evaluationRequestId, error);
        }
    }

    /*
    * Given that different modules may have contributed additional types, we cannot assume a
    * natural pre-existing context for the JAXBContext as there could be different flows (so
    * we lazily create it per request).
    */
    Class[] determineJaxbContext(EvaluateRequest evlReq) {
        ArrayList<Class> classes = new ArrayList<Class>();
        classes.add(evlReq.getClass()); // add the evaluation request type so the root is correct
        classes.add(evlReq.evaluationRequest.approvalRequest.businessRequest.getClass());
        for (Object si : evlReq.evaluationRequest.approvalRequest.supportingInfo) {
            classes.add(si.getClass());
        }
        return classes.toArray(new Class[]{});
    }


    @Override
    public String submitEvaluation(String evaluationRequestId, Evaluation evaluation, String messageToRequestor, String constraints) throws RemoteException {
        logger.debug("Evaluation submitted for evaluation request " + evaluationRequestId);

        try {
            WebEvaluation template = new WebEvaluation();
            template.evaluationRequestId = evaluationRequestId;

            // check if there is a WebEvaluation for the requested evaluation request ID in the
            // space, taking a copy and removing it if it is present
            WebEvaluation evaluationState = (WebEvaluation) space.takeIfExists(template, null, 5000);
            if (evaluationState != null) {
                logger.trace("WebEvaluation found for evaluation request " + evaluationRequestId);

                // create the notification with the state and submitted information
                EvaluationProvidedNotification providedNotification = Contextually.create(EvaluationProvidedNotification.class, evaluationState.startedBy);
                providedNotification.constraints = parseConstraints(constraints, evaluationState);
                providedNotification.outcome = evaluation;
                if (messageToRequestor != null && messageToRequestor.trim().length() > 0) {
                    providedNotification.messageToRequestor = messageToRequestor.trim();
                }
                logger.debug("Publishing: " + providedNotification);
                space.write(providedNotification, null, LeaseTimeCalculator.calculateLeaseTime(providedNotification));

                return "Thank you for your " + evaluation + " evaluation, it has been recorded.";
            } else {
                logger.warn("No WebEvaluation found for " + evaluationRequestId);
                return "The approval request you are trying to submit an evaluation for is no longer open for evaluation.";
            }
        } catch (Exception error) {
            throw new RuntimeException("Failed to process submitted evaluation " + evaluationRequestId, error);
        }
    }


    public byte[] getCss(String cssPath) throws IOException {
        return getResource(resourceBasePath + "/css/" + cssPath);
    }

    public byte[] getPng(String pngPath) throws IOException {
        return getResource(resourceBasePath + "/png/" + pngPath);
    }

    public byte[] getJs(String jsPath) throws IOException {
        return getResource(resourceBasePath + "/js/" + jsPath);
    }


    /**
     * Only a path that stays inside the web resource folder is looked up.
     */
    byte[] getResource(String resourcePath) throws IOException {
        InputStream in = Paths.get(resourcePath).normalize().startsWith(resourceBasePath) ? this.getClass().getClassLoader().getResourceAsStream(resourcePath) : null;
        if (in != null) {
            try (BufferedInputStream bin = new BufferedInputStream(in)) {
                int b;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((b = bin.read()) != -1) {
                    bos.write(b);
                }
                return bos.toByteArray();
            }
        } else {
            throw new FileNotFoundException(resourcePath);
        }
    }


    /*
    * Constraints may be provided by the evaluator against various segments of the evaluation request.
    * They are published to the space as a parse request; if no usable response is received in
    * time, processing continues without any constraints.
    */
    private List<Serializable> parseConstraints(String constraints, WebEvaluation evaluationState) {
        if (constraints != null && constraints.trim().length() > 0) {
            try {
                ParseEvaluatorConstraintsRequest parseConstraintsRequest =
                        Contextually.create(ParseEvaluatorConstraintsRequest.class, evaluationState);
                parseConstraintsRequest.businessRequestType = evaluationState.startedBy.evaluationRequest.approvalRequest.businessRequest.getClass().getName();

                parseConstraintsRequest.evaluationRequest = evaluationState.startedBy.evaluationRequest;
                parseConstraintsRequest.protocol = evaluationState.startedBy.protocol;
                parseConstraintsRequest.providedConstraints = constraints;
                logger.debug("Publishing request to parse constraints: " + parseConstraintsRequest);
                space.write(parseConstraintsRequest, null, constraintsParseTimeout);

                logger.debug("Waiting for parsed constraints");
                ParseEvaluatorConstraintsResponse template = new ParseEvaluatorConstraintsResponse();
                template.responseToId = parseConstraintsRequest.id;

                ParseEvaluatorConstraintsResponse response = (ParseEvaluatorConstraintsResponse) space.take(template, null, constraintsParseTimeout);
                if (response == null) {
                    logger.error("No response received to constraints parsing request in time, continuing without constraints: " + parseConstraintsRequest);
                } else if (ResponseClassifier.Success.equals(response.classifier)) {
                    logger.debug("Received " + response.result.getParsedConstraints().size() + " parsed constraints");
                    return response.result.getParsedConstraints();
                } else if (ResponseClassifier.Refused.equals(response.classifier)) {
                    logger.error("Constraint parsing refused: " + response.refusalReasons + " and message: " + response.refusalMessage);
                } else { // failed
                    logger.error("Constraint parsing failed with: " + response.failureReason);
                }
            } catch (Exception e) {
                logger.error("Failed to parse evaluator-provided constraints", e);
            }
        } else {
            logger.debug("No constraints have been provided, skipping parsing");
        }

        // no constraints could be obtained, so continue without any
        return Collections.EMPTY_LIST;
    }


    public void setSpace(JavaSpace05 space) {
        logger.trace("Received reference to space: " + space);
        this.space = space;
    }

    public long getConstraintsParseTimeout() {
        return constraintsParseTimeout;
    }

    @Parameter(required = false)
    public void setConstraintsParseTimeout(long constraintsParseTimeout) {
        this.constraintsParseTimeout = constraintsParseTimeout;
    }


    /**
     * The base path under which all JavaScript, CSS, and PNG resources live.
     */
    private String resourceBasePath = "com/dortanex/approval/web";

    /**
     * The lease of the constraints parse request and the time to wait for its response.
     */
    private long constraintsParseTimeout = 5000;

    private static final Logger logger = LoggerFactory.getLogger(ApprovalEvaluationWebResources.class.getName());

    /**
     * The space used to read and take evaluation state and to publish notifications and requests.
     */
    private JavaSpace05 space;

    /**
     * Not currently used; JAXB contexts are determined per request (see determineJaxbContext).
     */
    private PolymorphicJAXBContextProducer contextProducer = new PolymorphicJAXBContextProducer();
}
