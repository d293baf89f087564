/*
 * Runs a NominatedConclusionDeterminer as a space component by handing a freshly built instance to
 * SpaceComponentAdaptor when the service is constructed.
 */
package com.dortanex.approval.engine.impl.conclusion.rio;

import com.dortanex.approval.engine.impl.conclusion.NominatedConclusionDeterminer;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class NominatedConclusionDeterminerService extends SpaceComponentAdaptor<NominatedConclusionDeterminer> {

    public NominatedConclusionDeterminerService() {
        super(new NominatedConclusionDeterminer());
    }

}
