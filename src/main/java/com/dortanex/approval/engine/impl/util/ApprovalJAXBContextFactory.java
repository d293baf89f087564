package com.dortanex.approval.engine.impl.util;

import com.dortanex.approval.engine.evaluation.evaluator.AcknowledgementConfirmation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluationConfirmation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluatorUnassignedNotification;
import com.dortanex.approval.engine.evaluation.evaluator.OutstandingEvaluationsReminder;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * approval > JAXB context factory.
 * builds JAXB contexts from the runtime classes of the given object and of the businessRequest and supportingInfo
 * of its nested ApprovalRequest(s), so that polymorphic subtypes of those are known to the context.
 * for OutstandingEvaluationsReminder every nested EvaluationRequest is inspected.
 */
public class ApprovalJAXBContextFactory {

  /**
   * creates a JAXBContext suitable for marshalling this EvaluateRequest result
   *
   * @param evaluateRequest evaluation request
   * @return JAXB context
   * @throws JAXBException if creation fails
   */
  public static JAXBContext buildContext(EvaluateRequest evaluateRequest) throws JAXBException {
    // A null evaluationRequest or approvalRequest passes nulls here, which are skipped, so the
    // context then holds only this request's own class.
    return buildContextFromObjects(
        evaluateRequest,
        evaluateRequest.evaluationRequest != null && evaluateRequest.evaluationRequest.approvalRequest != null ? evaluateRequest.evaluationRequest.approvalRequest.businessRequest : null,
        evaluateRequest.evaluationRequest != null && evaluateRequest.evaluationRequest.approvalRequest != null ? evaluateRequest.evaluationRequest.approvalRequest.supportingInfo : null
    );
  }

  /**
   * creates a JAXBContext suitable for marshalling this EvaluationConfirmation result
   *
   * @param evaluationConfirmation evaluation confirmation
   * @return JAXB context
   * @throws JAXBException if creation fails
   */
  public static JAXBContext buildContext(EvaluationConfirmation evaluationConfirmation) throws JAXBException {
    return buildContextFromObjects(
        evaluationConfirmation,
        evaluationConfirmation.evaluationRequest != null && evaluationConfirmation.evaluationRequest.approvalRequest != null ? evaluationConfirmation.evaluationRequest.approvalRequest.businessRequest : null,
        evaluationConfirmation.evaluationRequest != null && evaluationConfirmation.evaluationRequest.approvalRequest != null ? evaluationConfirmation.evaluationRequest.approvalRequest.supportingInfo : null
    );
  }

  /**
   * creates a JAXBContext suitable for marshalling this AcknowledgementConfirmation result
   *
   * @param acknowledgementConfirmation acknowledgement confirmation
   * @return JAXB context
   * @throws JAXBException if creation fails
   */
  public static JAXBContext buildContext(AcknowledgementConfirmation acknowledgementConfirmation) throws JAXBException {
    return buildContextFromObjects(
        acknowledgementConfirmation,
        acknowledgementConfirmation.evaluationRequest != null && acknowledgementConfirmation.evaluationRequest.approvalRequest != null ? acknowledgementConfirmation.evaluationRequest.approvalRequest.businessRequest : null,
        acknowledgementConfirmation.evaluationRequest != null && acknowledgementConfirmation.evaluationRequest.approvalRequest != null ? acknowledgementConfirmation.evaluationRequest.approvalRequest.supportingInfo : null
    );
  }

  /**
   * creates a JAXBContext suitable for marshalling this EvaluatorUnassignedNotification event
   *
   * @param evaluatorUnassignedNotification unassignment notification
   * @return JAXB context
   * @throws JAXBException if creation fails
   */
  public static JAXBContext buildContext(EvaluatorUnassignedNotification evaluatorUnassignedNotification) throws JAXBException {
    return buildContextFromObjects(
        evaluatorUnassignedNotification,
        evaluatorUnassignedNotification.evaluationRequest != null && evaluatorUnassignedNotification.evaluationRequest.approvalRequest != null ? evaluatorUnassignedNotification.evaluationRequest.approvalRequest.businessRequest : null,
        evaluatorUnassignedNotification.evaluationRequest != null && evaluatorUnassignedNotification.evaluationRequest.approvalRequest != null ? evaluatorUnassignedNotification.evaluationRequest.approvalRequest.supportingInfo : null
    );
  }

  /**
   * creates a JAXBContext suitable for marshalling this OutstandingEvaluationsReminder event
   *
   * @param outstandingEvaluationsReminder reminder
   * @return JAXB context
   * @throws JAXBException if creation fails
   */
  public static JAXBContext buildContext(OutstandingEvaluationsReminder outstandingEvaluationsReminder) throws JAXBException {
    //NOTE: this one refers to a list of EvaluationRequests, so we take each nested approvalRequest and add its
    // businessRequest and supportingInfo values, where present; duplicates are dropped later (in the HashSet).
    List<Object> all = new ArrayList<Object>();
    all.add(outstandingEvaluationsReminder);
    // outstandingEvaluations must be non-null, and so must each element. An empty list gives a
    // context for the reminder class alone.
    for (EvaluationRequest evaluationRequest : outstandingEvaluationsReminder.outstandingEvaluations) {
      if (evaluationRequest.approvalRequest != null) {
        if (evaluationRequest.approvalRequest.businessRequest != null) {
          all.add(evaluationRequest.approvalRequest.businessRequest);
        }
        if (evaluationRequest.approvalRequest.supportingInfo != null) {
          all.add(evaluationRequest.approvalRequest.supportingInfo);
        }
      }
    }
    // Passing the array spreads it into the varargs, so each collected object is inspected on its
    // own.
    return buildContextFromObjects(all.toArray());
  }

  /*
    builds a JAXBContext using the classes from the supplied object instances
   */
  public static JAXBContext buildContextFromObjects(Object... objects) throws JAXBException {
    // A class found through several objects is registered once; the order of classes handed to
    // JAXB is unspecified.
    Set<Class> classes = new HashSet<Class>();    //eliminate duplicate references
    for (Object object : objects) {
      if (object != null) {
        // Only one level is unpacked: a collection inside a collection has a java.util class and
        // is therefore skipped.
        if (object instanceof Collection) {   // explode through collections
          for (Object element : ((Collection<?>) object)) {
            // Any class whose package name starts with "java" (which includes javax) is left out
            // of the context.
            if (element != null && !element.getClass().getPackage().getName().startsWith("java")) {
              classes.add(element.getClass());
            }
          }
        } else if (!object.getClass().getPackage().getName().startsWith("java")) {
          classes.add(object.getClass());
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Calculated JAXB context classes from " + objects.length + " provided object(s): " + classes);
    }
    // Example: the same request class twice plus a null yields a context built from one class.
    return JAXBContext.newInstance(classes.toArray(emptyClassArray));
  }

  /**
   * Zero-length array used only as the element type for toArray.
   */
  private static final Class[] emptyClassArray = new Class[]{};
  private static final Logger logger = LoggerFactory.getLogger(ApprovalJAXBContextFactory.class);
}
