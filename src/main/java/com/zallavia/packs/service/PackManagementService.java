package com.zallavia.packs.service;

import com.zallavia.paracloud.element.PackElement;

import java.util.List;

public interface PackManagementService {
	public List<PackElement> getPacks(int companyId, String customerName, String productCategory, String policy) throws Exception;
	public boolean checkIfMspEnvironment(String customerName);

	/**
	 * savedAddons is an int count, the same type as OrderRequestMetaData.savedAddons.
	 */
	public void saveStatisticToDatabase(int customerId, String skuName, String packType, String remoteUsername, int savedAddons);
}
