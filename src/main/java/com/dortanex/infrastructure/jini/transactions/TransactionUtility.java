package com.dortanex.infrastructure.jini.transactions;

import java.rmi.RemoteException;

import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.transaction.Transaction;

/**
 * Hands out transactions of the space's transaction manager.
 */
public interface TransactionUtility {
	Transaction.Created createNewTransaction(long leaseTime) throws LeaseDeniedException, RemoteException;
}
