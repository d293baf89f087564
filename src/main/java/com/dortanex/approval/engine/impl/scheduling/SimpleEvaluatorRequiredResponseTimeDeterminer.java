/*
 * Computes the deadline by which an evaluator must respond, based on the time left until the
 * request's required conclusion time. Each taken request is answered with one response entry,
 * created in the request's context, that carries the evaluator, the conclusion time and the
 * computed respond-by time. Three settings shape the result: a minimum period below which all the
 * remaining time is granted, a fraction of the remaining time, and a maximum period that caps that
 * fraction.
 */
package com.dortanex.approval.engine.impl.scheduling;

import com.dortanex.approval.engine.scheduling.DetermineEvaluatorRequiredResponseTimeRequest;
import com.dortanex.approval.engine.scheduling.DetermineEvaluatorRequiredResponseTimeResponse;
import com.dortanex.approval.engine.scheduling.EvaluatorRequiredResponseTime;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.util.creation.contextual.Contextually;
import com.dortanex.util.duration.DurationUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleEvaluatorRequiredResponseTimeDeterminer {
    public Collection<Entry> handleDetermineEvaluatorRequiredResponseTimeRequestEntry( @Take( bind="routing=$parameters.routing" ) DetermineEvaluatorRequiredResponseTimeRequest determineEvaluatorRequiredResponseTimeRequestEntry ) {
        logger.debug( "Received a DetermineEvaluatorRequiredResponseTimeRequest and determining the time" );

        Collection<Entry> outputs = new ArrayList<>();
        DetermineEvaluatorRequiredResponseTimeResponse determineEvaluatorRequiredResponseTimeResponseEntry = Contextually.create( DetermineEvaluatorRequiredResponseTimeResponse.class, determineEvaluatorRequiredResponseTimeRequestEntry );
        Calendar requiredConclusionTime = determineEvaluatorRequiredResponseTimeRequestEntry.requiredConclusionTime;

        Calendar currentTime = Calendar.getInstance();
        // Milliseconds left until the conclusion time; this is negative when that time has already
        // passed.
        long diff = requiredConclusionTime.getTimeInMillis() - currentTime.getTimeInMillis();
        // The float product is truncated to whole milliseconds.
        long fractionalTimeDifference = (long) (diff * fractionalEvaluatorResponseTimeCalculator);
        Long timeDifference;
        // With the defaults (6 hours minimum, 0.5 fraction, 5 days maximum), 4 hours left grants
        // all 4 hours; 24 hours left grants min(12 h, 5 days) = 12 hours; 20 days left gives 10
        // days, capped to 5. A negative diff also takes this branch, so the respond-by time equals
        // the conclusion time that has already passed.
        if ( diff <= minimumEvaluatorResponseTimePeriod )
            timeDifference = diff; // If we're controlling the process to the max, don't limit the timescales for the evaluator
        else
            timeDifference = Math.min( fractionalTimeDifference, maximumEvaluatorResponseTimePeriod );

        // Adds the grant to the same instant the diff was measured from, so the within-minimum
        // case lands exactly on the conclusion time.
        long timeToEvaluate = currentTime.getTimeInMillis()+timeDifference;
        Calendar evaluatorMustRespondBy = Calendar.getInstance();
        evaluatorMustRespondBy.setTimeInMillis( timeToEvaluate );

        EvaluatorRequiredResponseTime evaluatorRequiredResponseTime = new EvaluatorRequiredResponseTime();
        evaluatorRequiredResponseTime.setEvaluatorMustRespondBy( evaluatorMustRespondBy );
        evaluatorRequiredResponseTime.setEvaluator( determineEvaluatorRequiredResponseTimeRequestEntry.evaluator );
        evaluatorRequiredResponseTime.setRequiredConclusionTime( determineEvaluatorRequiredResponseTimeRequestEntry.requiredConclusionTime );

        determineEvaluatorRequiredResponseTimeResponseEntry.succeededWith( evaluatorRequiredResponseTime );

        outputs.add( determineEvaluatorRequiredResponseTimeResponseEntry );
        return outputs;
    }

    public Long getMaximumEvaluatorResponseTimePeriod() {
        return maximumEvaluatorResponseTimePeriod;
    }

    @Parameter
    public void setMaximumEvaluatorResponseTimePeriod( String maximumEvaluatorResponseTimePeriod ) {
        // Converted to milliseconds once here; the debug line logs the raw configured text, not
        // the converted value.
        this.maximumEvaluatorResponseTimePeriod = DurationUtility.asMilliseconds( maximumEvaluatorResponseTimePeriod );
        logger.debug( "maximumEvaluatorResponseTimePeriod set to: "+maximumEvaluatorResponseTimePeriod );
    }

    public float getFractionalEvaluatorResponseTimeCalculator() {
        return fractionalEvaluatorResponseTimeCalculator;
    }

    @Parameter
    public void setFractionalEvaluatorResponseTimeCalculator( String fractionalEvaluatorResponseTimeCalculator ) {
        // Logged before parsing, so a value that Float.parseFloat rejects with
        // NumberFormatException still shows in the log.
        logger.debug( "fractionalEvaluatorResponseTimeCalculator set to: "+fractionalEvaluatorResponseTimeCalculator );
        this.fractionalEvaluatorResponseTimeCalculator = Float.parseFloat( fractionalEvaluatorResponseTimeCalculator );
    }

    public String getRouting() {
        return routing;
    }

    @Parameter(required = true)
    public void setRouting( String routing ) {
        this.routing = routing;
        logger.debug( "Routing set to: "+routing );
    }

    public long getMinimumEvaluatorResponseTimePeriod() {
        return minimumEvaluatorResponseTimePeriod;
    }

    @Parameter
    public void setMinimumEvaluatorResponseTimePeriod( String minimumEvaluatorResponseTimePeriod ) {
        this.minimumEvaluatorResponseTimePeriod = DurationUtility.asMilliseconds( minimumEvaluatorResponseTimePeriod );
        logger.debug( "minimumEvaluatorResponseTimePeriod set to: "+minimumEvaluatorResponseTimePeriod );
    }

    /**
     * Defaults in milliseconds: 21600000 is 6 hours and 432000000 is 5 days; the fraction 0.5
     * grants half of the remaining time.
     */
    private long minimumEvaluatorResponseTimePeriod = 21600000L;
    private long maximumEvaluatorResponseTimePeriod = 432000000L;
    private float fractionalEvaluatorResponseTimeCalculator = 0.5f;
    private String routing;
    private static final Logger logger = LoggerFactory.getLogger( SimpleEvaluatorRequiredResponseTimeDeterminer.class );
}
