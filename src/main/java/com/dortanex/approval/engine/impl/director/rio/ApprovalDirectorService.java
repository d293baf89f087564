/*
 * Runs an ApprovalDirector as a space component by giving a newly created instance to
 * SpaceComponentAdaptor on construction.
 */
package com.dortanex.approval.engine.impl.director.rio;

import com.dortanex.approval.engine.impl.director.ApprovalDirector;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class ApprovalDirectorService extends SpaceComponentAdaptor<ApprovalDirector> {

    public ApprovalDirectorService() {
        super(new ApprovalDirector());
    }

}
