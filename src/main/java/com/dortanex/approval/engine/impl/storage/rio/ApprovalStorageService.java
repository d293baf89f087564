/*
 * Makes one ApprovalStorage, created when this service is constructed, and hands it to the
 * SpaceComponentAdaptor base class constructor, which does the rest.
 */
package com.dortanex.approval.engine.impl.storage.rio;

import com.dortanex.approval.engine.impl.storage.ApprovalStorage;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalStorageService extends SpaceComponentAdaptor<ApprovalStorage> {

  public ApprovalStorageService() {
    super(new ApprovalStorage());
  }

  private static final Logger logger = LoggerFactory.getLogger(ApprovalStorageService.class);
}
