/*
 * Event entry marking the time by which an evaluation response was required. It carries that
 * calendar time plus the organisation and routing, both non-null and set from context.
 */
package com.dortanex.approval.engine.impl.evaluation.liason.events;

import com.dortanex.infrastructure.jini.space.EventEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;

import java.util.Calendar;

import javax.validation.constraints.NotNull;

public class EvaluationResponseRequiredByReached extends EventEntry
{
    private static final long serialVersionUID = 1604930864176911176L;

    @NotNull
    @ContextuallySet
    public String organisation;

    @ContextuallySet
    @NotNull
    public String routing;

    public Calendar responseRequiredBy;

}
