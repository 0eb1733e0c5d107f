/*
 * Deletes the backup policy named in an order's metadata from the order's cloud database. It
 * implements no handler interface, so it runs only when called directly.
 */
package com.zallavia.packs.service.impl;

import com.zallavia.packs.clients.BackupPolicyClient;
import com.zallavia.packs.element.OrderRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EradicationService {
	
	private BackupPolicyClient backupPolicyClient;
	
	
	private static Logger logger = LogManager.getLogger();

	public EradicationService(BackupPolicyClient backupPolicyClient) {
		this.backupPolicyClient = backupPolicyClient;
	}

	/**
	 * The policy name comes from the request metadata, not from the subscription.
	 */
	public void  deletePolicy(OrderRequest orderRequest) {
		logger.error("Inside eradication service to delete the policy");
		int cloudId = orderRequest.getCloud().getCloudId();
		backupPolicyClient.deleteBackupPolicyFromDB(cloudId,orderRequest.getOrderRequestMetaData().getPolicyName());
		
		
	}

}
