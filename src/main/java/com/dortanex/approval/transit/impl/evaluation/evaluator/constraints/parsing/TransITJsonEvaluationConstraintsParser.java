/*
 * Turns the JSON constraint list carried by a request into Constraint objects bound to the
 * matching required services of a corporate travel request. parseConstraints first runs validate,
 * and any violated precondition refuses the response outright. Otherwise Gson reads the JSON into
 * ConstraintExpression objects and interpretConstraints maps them onto services. A
 * JsonParseException from either step, including a bad cost amount, becomes a ValidRequest
 * refusal. The Gson instance, list type and validator factory are built once per parser and reused
 * by every call.
 */
package com.dortanex.approval.transit.impl.evaluation.evaluator.constraints.parsing;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParseEvaluatorConstraintsPrecondition;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParseEvaluatorConstraintsRequest;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParseEvaluatorConstraintsResponse;
import com.dortanex.approval.engine.evaluation.evaluator.constraints.parsing.ParsedEvaluatorConstraints;
import com.dortanex.approval.transit.impl.evaluation.evaluator.constraints.parsing.vocabulary.ConstraintExpression;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.transit._2008a.BoundaryMatchOperator;
import com.dortanex.transit._2008a.Constraint;
import com.dortanex.transit._2008a.Service;
import com.dortanex.transit._2008a.corporate.CorporateTravelRequest;
import com.dortanex.transit._2008a.payment.Cost;
import com.dortanex.transit._2008a.payment.CostAssertion;
import com.dortanex.util.creation.contextual.Contextually;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransITJsonEvaluationConstraintsParser {
    
    public TransITJsonEvaluationConstraintsParser() {
    }
    
    /**
     * Parses the JSON constraints of a ParseEvaluatorConstraintsRequest into JAXB Constraint instances
     * targeting the required services of its CorporateTravelRequest business request.
     * 
     * JSON schema has the following definition:
     *      constraints := constraint*
     *      constraint := { "target", "type", "value", "enforce" }
     *      constraint.target := service URI
     *      constraint.type := "MaxCost"
     *      constraint.value := cost amount in ZAR
     *      constraint.enforce := boolean
     */
    public ParseEvaluatorConstraintsResponse parseConstraints(
            @Take(bind="protocol = 'http', businessRequestType = 'com.dortanex.transit._2008a.corporate.CorporateTravelRequest'")
            ParseEvaluatorConstraintsRequest request) {
        ParseEvaluatorConstraintsResponse response = Contextually.create(ParseEvaluatorConstraintsResponse.class, request);
        // Validation runs first because the later cast and service walk assume the request passed
        // bean validation and that every required service has an ID.
        Set<ParseEvaluatorConstraintsPrecondition> violatedPreconditions = validate(request);
        if (!violatedPreconditions.isEmpty()) {
            response.refusedWith(violatedPreconditions);
        } else {
            try {
                // Gson returns null for a null or empty string, and interpretConstraints treats a
                // null list as no constraints, giving an empty success rather than a refusal.
                List<ConstraintExpression> providedConstraints = gson.fromJson(request.providedConstraints, jsonListType);
                // The cast assumes a CorporateTravelRequest, the business request type named in
                // the binding above; validate does not enforce it.
                List<Constraint> constraints = interpretConstraints(providedConstraints, (CorporateTravelRequest) request.evaluationRequest.approvalRequest.businessRequest);
                // The raw JSON text is kept alongside the interpreted constraints.
                response.succeededWith(new ParsedEvaluatorConstraints(request.providedConstraints, constraints));
            } catch (JsonParseException e) {
                response.refusedWith(
                    "Invalid JSON constraints syntax: " + e.getMessage(),
                    ParseEvaluatorConstraintsPrecondition.ValidRequest
                );
            }
        }
        return response;
    }
    
    /**
     * Each expression yields one Constraint per required service whose URI equals its target. A
     * target that matches no service yields nothing, and an expression with a null target is
     * skipped.
     */
    private List<Constraint> interpretConstraints(List<ConstraintExpression> providedConstraints, CorporateTravelRequest businessRequest) {
        // nothing to interpret without constraints or required services
        if ((businessRequest == null) || (providedConstraints == null) || providedConstraints.isEmpty()
                || (businessRequest.getTravel() == null) || (businessRequest.getTravel().getRequired() == null)) {
            return Collections.<Constraint>emptyList();
        } else {
            List<Constraint> parsedConstraints = new ArrayList<Constraint>();
            for (ConstraintExpression provided : providedConstraints) {
                if (provided.getTarget() != null) {
                    // The counter restarts for each expression, so two services sharing URI s get
                    // s/constraint/1 and s/constraint/2.
                    int n = 1;
                    for (Service requested : businessRequest.getTravel().getRequired().getService()) {
                        if (provided.getTarget().equals(requested.getUri())) {
                            Constraint constraint = new Constraint();
                            constraint.setUri(provided.getTarget() + "/constraint/" + n++);
                            constraint.setTarget(requested);
                            // The constraint is added before its requirement is filled. A type
                            // other than MaxCost still adds a constraint with a target and an
                            // enforce flag but no requirement.
                            parsedConstraints.add(constraint);
                            constraint.setEnforce(provided.getEnforce());
                            if ("MaxCost".equals(provided.getType())) {
                                CostAssertion costAssertion = new CostAssertion();
                                costAssertion.setMatch(BoundaryMatchOperator.AT_MOST);
                                constraint.setRequirement(costAssertion);
                                try {
                                    // For example, a value of "1500.50" becomes an at-most cost of
                                    // 1500.50 ZAR with the description "Approver-limited maximum
                                    // cost: R1500.50".
                                    BigDecimal amount = new BigDecimal(provided.getValue());
                                    Cost cost = new Cost();
                                    cost.setAmount(amount);
                                    cost.setCurrency("ZAR");
                                    costAssertion.setCost(cost);

                                    constraint.setDescription("Approver-limited maximum cost: R" + provided.getValue());
                                } catch (NumberFormatException | NullPointerException e) {
                                    // A missing value is as bad an amount as an unreadable one.
                                    throw new JsonParseException("Invalid cost limit amount: " + provided.getValue());
                                }
                            }
                        }
                    }
                }
            }
            return parsedConstraints;
        }
    }
    
    /**
     * Returns an empty set when the request is acceptable, otherwise a set holding only
     * ValidRequest. The service ID check runs only after bean validation passes, and only for
     * corporate travel requests.
     */
    private Set<ParseEvaluatorConstraintsPrecondition> validate(ParseEvaluatorConstraintsRequest request) {
        Set<ParseEvaluatorConstraintsPrecondition> violations = new HashSet<ParseEvaluatorConstraintsPrecondition>();
        Set<ConstraintViolation<ParseEvaluatorConstraintsRequest>> constraintViolations = validatorFactory.getValidator().validate(request);
        if (!constraintViolations.isEmpty()) {
            logger.debug("Request is structurally invalid: " + constraintViolations);
            violations.add(ParseEvaluatorConstraintsPrecondition.ValidRequest);
        } else if (request.evaluationRequest.approvalRequest.businessRequest instanceof CorporateTravelRequest) {
            /*
             * Validate whether the business request contains services with IDs (required for ID/IDREF XML serialization)
             */
            CorporateTravelRequest corporateTravelRequest = (CorporateTravelRequest) request.evaluationRequest.approvalRequest.businessRequest;
            if ((corporateTravelRequest.getTravel() != null) && (corporateTravelRequest.getTravel().getRequired() != null)) {
                for (Service requiredService : corporateTravelRequest.getTravel().getRequired().getService()) {
                    // A null or empty ID fails. Breaking after the first one logs a single
                    // warning, since further additions to the set would change nothing.
                    if ((requiredService.getId() == null) || (requiredService.getId().length() < 1)) {
                        violations.add(ParseEvaluatorConstraintsPrecondition.ValidRequest);
                        logger.warn("ParseEvaluatorConstraintsRequest " + request.id + " contains service without an ID (required for ID/IDREF XML serialization)");
                        break;
                    }
                }
            }
        }
        return violations;
    }
    
    private Gson gson = new Gson();
    /**
     * The anonymous TypeToken subclass captures the generic List<ConstraintExpression>, which a
     * plain class literal cannot express, so Gson builds ConstraintExpression elements.
     */
    private Type jsonListType = new TypeToken<List<ConstraintExpression>>(){}.getType();
    /**
     * Building the factory is costly, so it is done once per parser, and a validator is taken from
     * it on each validate call.
     */
    private ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
    
    private static final Logger logger = LoggerFactory.getLogger(TransITJsonEvaluationConstraintsParser.class);

}
