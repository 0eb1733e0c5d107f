/*
 * Declares pack lookup by cloud id, cloud name, pack type and an active flag passed as a string, a
 * cloud-name check, and a statistics save. Only getPacks declares a checked exception.
 */
package com.zallavia.packs.service;

import com.zallavia.paracloud.element.PackElement;

import java.util.List;

public interface PackManagementService {
	public List<PackElement> getPacks(int cloudId, String cloudName, String packType, String packActive) throws Exception;
	public boolean checkIfMspEnvironment(String cloudName);

	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionOnUser, int actionType);
}
