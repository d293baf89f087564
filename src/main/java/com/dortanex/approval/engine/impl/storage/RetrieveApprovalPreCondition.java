/*
 * Lists the preconditions for retrieving an approval. Each constant carries a readable
 * description.
 */
package com.dortanex.approval.engine.impl.storage;

/**
 * Retrieve approval preconditions
 *
 */
public enum RetrieveApprovalPreCondition
{
    KnownApproval("Approval must be known");

    private final String description;
    private static final long serialVersionUID = 1L;

    RetrieveApprovalPreCondition(String description)
    {
        this.description = description;
    }

    /**
     * Returns the description rather than the constant name, so KnownApproval prints as "Approval
     * must be known".
     */
    @Override
    public String toString()
    {
        return description;
    }
}
