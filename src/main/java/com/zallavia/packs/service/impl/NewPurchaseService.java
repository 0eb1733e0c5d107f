/*
 * Sets up a new customer when a base plan is activated. For EXECUTE requests of type
 * ACTIVATE_BASE_PLAN it creates the backup policy and then the user, passing the shared response
 * to both clients. Every other request passes through untouched.
 */
package com.zallavia.packs.service.impl;

import com.zallavia.packs.clients.BackupPolicyClient;
import com.zallavia.packs.clients.UserDeviceCloudClient;
import com.zallavia.packs.constants.ActionType;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.service.BaseOrderHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NewPurchaseService implements BaseOrderHandler {

	private static final Logger logger = LogManager.getLogger();

	@Autowired
	private BackupPolicyClient backupPolicyClient;
	
	@Autowired
	private UserDeviceCloudClient userDeviceCloudClient;

	public BackupPolicyClient getBackupPolicyClient() {
		return backupPolicyClient;
	}

	public void setBackupPolicyClient(BackupPolicyClient backupPolicyClient) {
		this.backupPolicyClient = backupPolicyClient;
	}

	public UserDeviceCloudClient getUserDeviceCloudClient() {
		return userDeviceCloudClient;
	}

	public void setUserDeviceCloudClient(UserDeviceCloudClient userDeviceCloudClient) {
		this.userDeviceCloudClient = userDeviceCloudClient;
	}

	@Override
	public void execute(OrderRequest orderRequest,OrderResponse orderResponse) throws Exception {
		try {
			if (orderRequest.getAction() != null	&& orderRequest.getAction().equals(OrderConstants.EXECUTE)) {
				if(orderRequest.getActionType().equals(ActionType.ACTIVATE_BASE_PLAN)){
				logger.debug("process= start New purchase service with reference number ={}",orderRequest.getReferenceNumber());
				// The policy is created first. If that call throws, no user is created.
				backupPolicyClient.createBackupPolicy(orderRequest,orderResponse);
				userDeviceCloudClient.createUser(orderRequest,orderResponse);	
				logger.debug("process= end of New purchase service with reference number ={}",orderRequest.getReferenceNumber());
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
}
