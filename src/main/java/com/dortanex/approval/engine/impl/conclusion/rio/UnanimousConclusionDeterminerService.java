/*
 * Runs a UnanimousConclusionDeterminer as a space component, passing a new instance with its
 * default settings to SpaceComponentAdaptor on construction.
 */
package com.dortanex.approval.engine.impl.conclusion.rio;

import com.dortanex.approval.engine.impl.conclusion.UnanimousConclusionDeterminer;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class UnanimousConclusionDeterminerService extends SpaceComponentAdaptor<UnanimousConclusionDeterminer> {
    public UnanimousConclusionDeterminerService() {
        super(new UnanimousConclusionDeterminer());
    }

}
