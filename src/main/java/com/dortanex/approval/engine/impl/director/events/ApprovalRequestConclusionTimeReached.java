/*
 * Event entry that carries the calendar time by which an approval request was required to
 * conclude; its text form puts that time before the inherited entry's own text.
 */
package com.dortanex.approval.engine.impl.director.events;

import com.dortanex.infrastructure.jini.space.EventEntry;

import java.util.Calendar;

import javax.validation.constraints.NotNull;

public class ApprovalRequestConclusionTimeReached extends EventEntry
{

    private static final long serialVersionUID = -5180663671950813864L;

    @NotNull
    public Calendar requiredConclusionTime;

    @Override
    public String toString()
    {
        return "ApprovalRequestConclusionTimeReached{requiredConclusionTime=" + requiredConclusionTime + "} " + super.toString();
    }
}
