/*
 * Wraps a Spring PlatformTransactionManager for subclasses: getTransaction begins or joins a
 * transaction, and the status it returns must later go to commit or rollback. The manager must be
 * set through the setter before any of these methods run. toUUIDList converts document ids to
 * UUIDs.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Provides basic service associated with a database impl
 * 
 */
public class BasicSqlService {
	
	private PlatformTransactionManager transactionManager;

	public void setTransactionManager(
			PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * The method is used to return the transaction status which will be used either to
	 * commit or rollback the resource changes
	 * @return
	 */
	protected TransactionStatus getTransaction() {
		 DefaultTransactionDefinition def = new DefaultTransactionDefinition();
	     // Each definition is named with the current time in milliseconds as a decimal string.
	     def.setName(System.currentTimeMillis()+"");
	     // PROPAGATION_REQUIRED joins a transaction already active on the thread, or starts a new
	     // one if there is none.
	     def.setPropagationBehavior( TransactionDefinition.PROPAGATION_REQUIRED );
	     return transactionManager.getTransaction(def);
	}

	protected void commit(TransactionStatus status) {
		if (status != null)
			transactionManager.commit(status);
	}
	
	protected void rollback(TransactionStatus status) {
		// A status that is already completed, for example after commit, is skipped, so calling
		// rollback in a finally block after a commit does nothing.
		if(status != null && !status.isCompleted()) 
			transactionManager.rollback(status);
	}
	
	protected Collection<UUID> toUUIDList(Collection<XDBDocumentID> ids ) {
		
		Collection<UUID> uuidList = null;
		
		// A null or empty input yields null, not an empty collection, so callers must check for
		// null.
		if(ids != null && ids.size() > 0) {
			uuidList = new ArrayList<UUID>();
			for(XDBDocumentID id : ids) {
				// Each getUUID value must be in standard UUID text form, or UUID.fromString throws
				// IllegalArgumentException.
				uuidList.add(UUID.fromString(id.getUUID()));
			}
		}
		
		return uuidList;
	}
	
	
}
