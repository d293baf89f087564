/*
 * Creates Jini transactions by handing the one transaction manager given at construction, together
 * with the caller's lease time, to TransactionFactory, and returns the created transaction along
 * with its lease.
 */
package com.dortanex.infrastructure.jini.transactions.impl;

import com.dortanex.infrastructure.jini.transactions.TransactionUtility;

import java.rmi.RemoteException;

import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;

/**
 * Transactions of one transaction manager, such as Mahalo.
 */
public class TransactionManagerUtility implements TransactionUtility {

	private final TransactionManager transactionManager;

	public TransactionManagerUtility(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	@Override
	public Transaction.Created createNewTransaction(long leaseTime) throws LeaseDeniedException, RemoteException {
		// The manager may refuse the lease, which reaches the caller as LeaseDeniedException.
		return TransactionFactory.create(transactionManager, leaseTime);
	}
}
