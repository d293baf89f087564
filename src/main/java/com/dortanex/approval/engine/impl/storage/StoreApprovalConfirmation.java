package com.dortanex.approval.engine.impl.storage;

import java.io.Serializable;

/**
 * The result of a store request
 */
public class StoreApprovalConfirmation implements Serializable
{
    /**
     * Has no fields, so only its type and presence convey anything.
     */
    private static final long serialVersionUID = -6409724652840919554L;


}
