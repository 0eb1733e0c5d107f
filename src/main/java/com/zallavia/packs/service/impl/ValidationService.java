package com.zallavia.packs.service.impl;

import com.zallavia.packs.clients.BackupPolicyClient;
import com.zallavia.packs.clients.UserDeviceCloudClient;
import com.zallavia.packs.constants.ActionType;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.constants.OrderError;
import com.zallavia.packs.constants.PackType;
import com.zallavia.packs.element.MspPackRules;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.element.OrderStatus;
import com.zallavia.packs.service.BaseOrderHandler;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.PacksDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Pack;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Order handler that validates an OrderRequest. Every rejection first sets an OrderStatus on the
 * response and then throws, so the reason is carried by the response and the exception only stops
 * processing.
 */
@Component
public class ValidationService implements BaseOrderHandler {

	private static final Logger logger = LogManager.getLogger();

	@Autowired
	private BackupPolicyClient backupPolicyClient;

	@Autowired
	private UserDeviceCloudClient userDeviceCloudClient;

	@Autowired
	private PacksDao packsDao;

	@Autowired
	private CloudDao cloudDao;

	@Autowired
	private MspPackRules mspPackRules;

	/**
	 * @return the backupPolicyClient
	 */
	public BackupPolicyClient getBackupPolicyClient() {
		return backupPolicyClient;
	}

	/**
	 * @param backupPolicyClient
	 *            the backupPolicyClient to set
	 */
	public void setBackupPolicyClient(BackupPolicyClient backupPolicyClient) {
		this.backupPolicyClient = backupPolicyClient;
	}

	/**
	 * @return the userDeviceCloudClient
	 */
	public UserDeviceCloudClient getUserDeviceCloudClient() {
		return userDeviceCloudClient;
	}

	/**
	 * @param userDeviceCloudClient
	 *            the userDeviceCloudClient to set
	 */
	public void setUserDeviceCloudClient(UserDeviceCloudClient userDeviceCloudClient) {
		this.userDeviceCloudClient = userDeviceCloudClient;
	}

	/**
	 * @return the packsDao
	 */
	public PacksDao getPacksDao() {
		return packsDao;
	}

	/**
	 * @param packsDao
	 *            the packsDao to set
	 */
	public void setPacksDao(PacksDao packsDao) {
		this.packsDao = packsDao;
	}

	/**
	 * @return the cloudDao
	 */
	public CloudDao getCloudDao() {
		return cloudDao;
	}

	/**
	 * @param cloudDao
	 *            the cloudDao to set
	 */
	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	/**
	 * @return the mspPackRules
	 */
	public MspPackRules getMspPackRules() {
		return mspPackRules;
	}

	/**
	 * @param mspPackRules
	 *            the mspPackRules to set
	 */
	public void setMspPackRules(MspPackRules mspPackRules) {
		this.mspPackRules = mspPackRules;
	}

	@Override
	public void execute(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		logger.debug("process= start of validation of a request for actionType={} with reference number ={}",
				orderRequest.getAction(), orderRequest.getReferenceNumber());
		try {
			Pack newPack = null;
			// Filled from the email for base plan activation, then extended in place by
			// checkAndGetIfCustomerIsActive.
			StringBuffer policyName = new StringBuffer();
			int cloudId = orderRequest.getCloud().getCloudId();
			String cloudName = orderRequest.getCloud().getCloudName();
			String subscriptionId = orderRequest.getSubscriptionID();
			ActionType actionType = null;
			int cloudUserCap = 0;
			int cloudStorageCap = 0;
			int cloudServerCap = 0;
			/*
			 * set action = validate if blank and if not EXECUTE.
			 */
			if (StringUtils.isBlank(orderRequest.getAction())
					|| (!orderRequest.getAction().equals(OrderConstants.EXECUTE)
							&& !orderRequest.getAction().equals(OrderConstants.VALIDATE)))
				orderRequest.setAction(OrderConstants.VALIDATE);

			if (orderRequest.getActionType() != null && StringUtils.isNotBlank(orderRequest.getActionType().toString())) {
				actionType = orderRequest.getActionType();
			} else {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_409.getCode(),
						OrderError.ERROR_409.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			}
			// check if subscriptionID is provided in the request, if not mentioned for non
			// registered emails, throw an error.
			validateSubscriptionId(cloudId, subscriptionId, actionType, orderResponse);

			// Fetched after validateSubscriptionId. For CHANGE_BASE_PLAN, ACTIVATE_ADDON,
			// CHANGE_ADDON_QUANTITY, SUSPEND, CANCEL and RESUME, that call has already thrown if
			// this is null, so later branches for those actions read getPacks() without a null
			// check on the policy.
			BackupPolicy clientBackupPolicy = backupPolicyClient.getBackupPolicyForSubscriptionIdMsp(cloudId,
					subscriptionId);

			/*
			 * check if the email ID is already registered to catch duplicate customer
			 * creations
			 */
			// Looked up for every action type. It is used both for the email lookup action and for
			// choosing the policy name on base plan activation.
			boolean isUserRegistered = userDeviceCloudClient.checkIfEmailAlreadyExists(cloudId, orderRequest.getUserEmail());

			if (orderRequest.getActionType().equals(ActionType.ACTIVATE_BASE_PLAN)) {
				// check if the details about user and customer are provided
				if (StringUtils.isBlank(orderRequest.getUserFirstName())) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_405.getCode(),
							OrderError.ERROR_405.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}

				if (StringUtils.isBlank(orderRequest.getUserLastName())) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_406.getCode(),
							OrderError.ERROR_406.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
				if (StringUtils.isBlank(orderRequest.getUserPhoneNumber())) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_408.getCode(),
							OrderError.ERROR_408.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
				if (!StringUtils.isNotBlank(orderRequest.getUserEmail())) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_407.getCode(),
							OrderError.ERROR_407.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
				// Get policy name from mail id
				int atIndex = orderRequest.getUserEmail().indexOf('@');
				if (atIndex != -1) {
					int dotIndex = orderRequest.getUserEmail().lastIndexOf('.');
					policyName.append(orderRequest.getUserEmail().substring(atIndex + 1,
							dotIndex > atIndex ? dotIndex : orderRequest.getUserEmail().length()));
				} else {
					policyName.append(orderRequest.getUserEmail());
				}
				if (StringUtils.isBlank(orderRequest.getCustomerName())) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_401.getCode(),
							OrderError.ERROR_401.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}

				// Sets the metadata policy name that the duplicate-name check further down reads,
				// so it must stay before that check.
				checkAndGetIfCustomerIsActive(orderRequest, policyName, isUserRegistered);
			}

			/*
			 * For base plan and addon activations and base plan changes check if skuId is
			 * provided.
			 */
			if (orderRequest.getActionType().equals(ActionType.ACTIVATE_BASE_PLAN)
					|| orderRequest.getActionType().equals(ActionType.CHANGE_BASE_PLAN)
					|| orderRequest.getActionType().equals(ActionType.ACTIVATE_ADDON)) {
				if (!StringUtils.isNotBlank(orderRequest.getSkuCode())) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_410.getCode(),
							OrderError.ERROR_410.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				} else {
					// Looked up as PackType.BOTH, so either type can come back. Each branch below
					// checks the type itself (421, 438, 422). newPack stays null for all other
					// action types.
					newPack = packsDao.getPack(cloudId, cloudName, orderRequest.getSkuCode(), "true",
							PackType.BOTH.toString());
				}
			}

			// If the cloud is not found, all caps stay 0, so any pack with a positive user or
			// storage count fails the cap checks below.
			Cloud cloudDetails = cloudDao.getCloudDetails(cloudName);

			if (cloudDetails != null) {
				cloudUserCap = cloudDetails.getNoOfBackupUsersAllowed();
				cloudStorageCap = cloudDetails.getCloudSizeAllowed();
				cloudServerCap = cloudDetails.getNoOfServerUsersAllowed();
			}

			/*
			 * more than one active pack on the subscription's policy is rejected for all
			 * actions other than base plan activation and email lookup.
			 */
			if (!actionType.equals(ActionType.ACTIVATE_BASE_PLAN) && !actionType.equals(ActionType.IS_EMAIL_REGISTERED)
					&& clientBackupPolicy != null && clientBackupPolicy.getPacks() != null
					&& clientBackupPolicy.getPacks().stream().filter(Objects::nonNull)
							.filter(PackElement::isSubscriptionActive).count() > 1) {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(),
						OrderError.ERROR_500.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			}

			if (orderRequest.getActionType() != null
					&& orderRequest.getActionType().equals(ActionType.IS_EMAIL_REGISTERED)) {
				if (!isUserRegistered) {
					logger.error("Invalid email ID: user is not registered");
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_416.getCode(),
							OrderError.ERROR_416.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);

				} else {
					logger.error("user with email Id is registered");
					OrderStatus orderStatus = new OrderStatus(OrderError.SUCCESS.getCode(),
							OrderError.SUCCESS.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
			}

			// An existing policy with the same name blocks activation only if one of its packs is
			// still active. A name whose packs are all inactive is allowed through.
			if (orderRequest.getActionType().equals(ActionType.ACTIVATE_BASE_PLAN)) {

				// validate if policy name already exists
				if (backupPolicyClient.checkIfPolicyalreadyExists(cloudId,
						orderRequest.getOrderRequestMetaData().getPolicyName())) {
					logger.error("policy with same name already exists");
					BackupPolicy existingPolicy = backupPolicyClient.getBackupPolicy(cloudId, cloudName,
							orderRequest.getOrderRequestMetaData().getPolicyName());
					for (PackElement existingPack : existingPolicy.getPacks()) {
						if (existingPack.isSubscriptionActive()) {
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_436.getCode(),
									OrderError.ERROR_436.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
						}
					}
				}

				/*
				 * check if the selected base plan is of type BASE, if not throw an error base
				 * plan cannot be activated with an Add-On.
				 */
				if (newPack == null || !newPack.getPackType().equalsIgnoreCase(PackType.BASE.toString())) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_421.getCode(),
							OrderError.ERROR_421.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}

				/**
				 * Check if the allocated user and storage counts for packs is more than the cap
				 */
				logger.debug(
						"The total pack user count ={} or storage count = {} with respect to the cloud user user count={} or cloud storage count={}",
						newPack.getMinUserCount(), newPack.getStorageSize(), cloudUserCap, cloudStorageCap);
				// Users are compared directly, but pack storage is multiplied by 1024 before the
				// comparison. For example, a pack with 10 users and storage size 5 fails if
				// cloudUserCap < 10 or cloudStorageCap < 5120. Cap failures report ERROR_500 and
				// throw ORDER_SERVER_ERROR.
				if (newPack != null && (newPack.getMinUserCount() > cloudUserCap
						|| newPack.getStorageSize() * 1024 > cloudStorageCap)) {
					logger.error("parameters would be exceeding the cloud Cap");
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_SERVER_ERROR);

				}
			} else if (orderRequest.getActionType().equals(ActionType.CHANGE_BASE_PLAN)) {
				boolean isAnyActiveBasePack = false;

				// A pack with a null type passes this check; only an explicit ADDON type is
				// rejected.
				if ((newPack == null || (newPack.getPackType() != null
						&& newPack.getPackType().equalsIgnoreCase(PackType.ADDON.toString())))) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_438.getCode(),
							OrderError.ERROR_438.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
				/*
				 * check if the current subscription active, if not throw error PacksData does
				 * not exist for the policy.
				 */
				if (clientBackupPolicy == null || clientBackupPolicy.getPacks() == null
						|| clientBackupPolicy.getPacks().size() <= 0) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_418.getCode(),
							OrderError.ERROR_418.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}

				// For the pack matching the subscription, checks run in this order: same SKU
				// (423), allowed change list (429), caps, then the downgrade check.
				for (PackElement existingPack : clientBackupPolicy.getPacks()) {

					/*
					 * check if the change is base pack to same sku code with same
					 * subscriptionId?Then throw an error as Plan Activation failed: requested pack
					 * is already assigned
					 */
					if (existingPack.isSubscriptionActive()
							&& existingPack.getSubscriptionId().equals(subscriptionId)
							&& existingPack.getSkuCode().equals(newPack.getSkuCode())) {
						OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_423.getCode(),
								OrderError.ERROR_423.getMessage());
						orderResponse.setOrderStatus(orderStatus);
						throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
					}

					/*
					 * the base pack plan change is allowed only to plans listed in requestSKUCode
					 * tag
					 */
					if (existingPack.isSubscriptionActive()
							&& existingPack.getSubscriptionId().equals(subscriptionId)) {
						MspPackRules.Base existingBaseRule = null;
						for (MspPackRules.Base basePlan : mspPackRules.getBase()) {
							if (basePlan.getSkuName().equals(existingPack.getSkuCode())) {
								existingBaseRule = basePlan;
								break;
							}
						}
						logger.debug("the existing base plan rule for allowed change base plan={}",
								existingBaseRule != null ? existingBaseRule.getChangeSku() : null);
						if (existingBaseRule == null || !existingBaseRule.getChangeSku().getSupportedSku().contains(newPack.getSkuCode())) {
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_429.getCode(),
									OrderError.ERROR_429.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
						}
					}

					/**
					 * Check if the allocated user and storage counts for changed base and addon
					 * packs is more than the cap
					 */
					if (existingPack.isSubscriptionActive()
							&& existingPack.getSubscriptionId().equals(subscriptionId)) {
						isAnyActiveBasePack = true;
						// The old base pack's counts are left out because the new base pack
						// replaces it. Server addons add storage but no users. For example, a new
						// pack with 20 users and storage 100, plus active addons of 5 users
						// (storage 10) and a server addon (storage 20), gives 25 users and (100 +
						// 30) × 1024 = 133120.
						int addonsUserCount = 0;
						long addonsStorageCount = 0;
						List<PackElement> addonPacks = existingPack.getAddons();
						if (addonPacks != null) {
							for (PackElement addonPack : addonPacks) {
								if (addonPack.isSubscriptionActive()) {
									if (!addonPack.getSkuCode().startsWith(OrderConstants.SERVER_ADDON))
										addonsUserCount += addonPack.getMinUserCount();
									addonsStorageCount += addonPack.getStorageSize();
								}
							}
						}

						int totalPackUserCount = newPack.getMinUserCount() + addonsUserCount;
						long totalPackStorageCount = (newPack.getStorageSize() * 1024) + (addonsStorageCount * 1024);
						logger.debug(
								"The total pack user count ={} or storage count = {} with respect to the cloud user user count={} or cloud storage count={}",
								totalPackUserCount, totalPackStorageCount, cloudUserCap, cloudStorageCap);
						if (newPack != null && (totalPackUserCount > cloudUserCap
								|| totalPackStorageCount > cloudStorageCap)) {
							logger.error("parameters would be exceeding the cloud Cap");
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_SERVER_ERROR);

						}

						/*
						 * check if the change is upgrade or downgrade using pack price, if its a
						 * downgrade
						 * 
						 * 1) Check if the customer utilized user, server and storage count is allocated
						 * with new plan?
						 * 
						 * 2) if allocated total server, user and storage is equal or more than the
						 * utilized ones, then allow change
						 * 
						 * 3)If less than the utilized user, server and storage count, then throw
						 * "customer utilized current existing capacity,hence cannot downgrade it"
						 */

						if (newPack.getCost() < existingPack.getCost()) {
							orderRequest.getOrderRequestMetaData().setDowngrade(true);
							checkChangeDisallowed(orderRequest, clientBackupPolicy, orderResponse);
						}
					}

				}
				// Also reached when packs exist but none is both active and matching the
				// subscription ID.
				if (!isAnyActiveBasePack) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_418.getCode(),
							OrderError.ERROR_418.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
			} else if (orderRequest.getActionType().equals(ActionType.ACTIVATE_ADDON)) {
				// Set only when an active pack matches the subscription ID. If none matches, the
				// loop below ends in 419.
				boolean isAnyActiveBasePack = false;

				/*
				 * check if the selected addon pack is of type ADDON, if not throw an error base
				 * plan cannot be activated with an Add-On.
				 */
				if ((newPack == null || (newPack.getPackType() != null
						&& !newPack.getPackType().equalsIgnoreCase(PackType.ADDON.toString())))) {

					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_422.getCode(),
							OrderError.ERROR_422.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}

				/*
				 * Check if the server addon has "Windows Server Backup license" enabled, if so,
				 * allow server addon purchase and assignment.
				 */
				if (newPack.getSkuCode().startsWith(OrderConstants.SERVER_ADDON)) {
					// Runs before any pack lookups. A server addon is rejected with 430 when the
					// license entry is absent, even if every other check would pass.
					checkServerLicense(orderRequest, orderResponse);
				}

				/*
				 * check if the current subscription active, if not throw error PacksData does
				 * not exist for the subscription.
				 */
				if (clientBackupPolicy.getPacks() == null || clientBackupPolicy.getPacks().size() <= 0) {
					// The policy is non-null here because validateSubscriptionId throws 419 for
					// ACTIVATE_ADDON when it is missing.
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_419.getCode(),
							OrderError.ERROR_419.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
				for (PackElement existingPack : clientBackupPolicy.getPacks()) {
					List<PackElement> existingPacks;
					/**
					 * Check if the allocated user and storage counts for addon packs is more than
					 * the cap
					 */
					if (existingPack.isSubscriptionActive()
							&& existingPack.getSubscriptionId().equals(subscriptionId)) {
						isAnyActiveBasePack = true;
						/*
						 * check if the current existing base pack is trial, if so then throw an error -
						 * "Activation failed: customer cannot purchase add-on on trial plan"
						 */
						if (existingPack.isSubscriptionActive()
								&& existingPack.getSubscriptionId().equals(subscriptionId)
								&& existingPack.getCost() == 0) {
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_432.getCode(),
									OrderError.ERROR_432.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
						}

						/*
						 * the base pack plan addon change is allowed only to addons listed in
						 * addonsAllowed tag
						 */

						MspPackRules.Base existingBaseRule = null;
						List<String> supportedAddons = new ArrayList<>();
						for (MspPackRules.Base basePlan : mspPackRules.getBase()) {
							if (basePlan.getSkuName().equals(existingPack.getSkuCode())) {
								existingBaseRule = basePlan;
								break;
							}
						}
						// If the base SKU has no rule entry, the list stays empty and every addon
						// is rejected with 425.
						if (existingBaseRule != null) {
							supportedAddons = existingBaseRule.getAddon().stream().map(MspPackRules.Addon::getSkuName)
									.collect(Collectors.toList());
						}

						if (supportedAddons == null || !supportedAddons.contains(newPack.getSkuCode())) {
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_425.getCode(),
									OrderError.ERROR_425.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
						}

						// if the addon is already assigned
						existingPacks = existingPack.getAddons() != null ? existingPack.getAddons() : new ArrayList<>();
						// Only an active addon with the same SKU blocks the purchase; inactive
						// entries of that SKU are ignored.
						for (PackElement existingAddonPack : existingPacks) {
							if (existingAddonPack.isSubscriptionActive()
									&& existingAddonPack.getSkuCode().equals(newPack.getSkuCode())) {
								OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_437.getCode(),
										OrderError.ERROR_437.getMessage());
								orderResponse.setOrderStatus(orderStatus);
								throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
							}
						}

						int addonsUserCount = 0;
						long addonsStorageCount = 0;
						int addonsServerCount = 0;
						int totalPackUserCount = 0;
						int totalPackServerCount = 0;
						List<PackElement> addonPacks = existingPack.getAddons();
						if (addonPacks != null) {
							for (PackElement addonPack : addonPacks) {
								if (addonPack.isSubscriptionActive()) {
									if (addonPack.getSkuCode().startsWith(OrderConstants.SERVER_ADDON))
										addonsServerCount += addonPack.getMinUserCount();
									else
										addonsUserCount += addonPack.getMinUserCount();
									addonsStorageCount += addonPack.getStorageSize();
								}
							}
						}

						// A server addon fills only the server total, which leaves the user total
						// at 0 so the user cap check passes. Otherwise the base pack's users are
						// included. For example, base 10 users, active addons 5 users and new
						// addon 5 users give 20. Storage always adds base, addons and the new
						// pack, times 1024.
						if (newPack.getSkuCode().startsWith(OrderConstants.SERVER_ADDON)) {
							totalPackServerCount = newPack.getMinUserCount() + addonsServerCount;
						} else {
							totalPackUserCount = newPack.getMinUserCount() + addonsUserCount
									+ existingPack.getMinUserCount();
						}
						long totalPackStorageCount = (newPack.getStorageSize() * 1024) + (addonsStorageCount * 1024)
								+ (existingPack.getStorageSize() * 1024);
						logger.info(
								"The total pack user count ={} or storage count = {} or server count ={} with respect to the cloud user user count={} or cloud storage count={} or server count={}",
								totalPackUserCount, totalPackStorageCount, totalPackServerCount, cloudUserCap,
								cloudStorageCap, cloudServerCap);

						if (newPack != null && (totalPackUserCount > cloudUserCap
								|| totalPackStorageCount > cloudStorageCap || totalPackServerCount > cloudServerCap)) {
							logger.error("parameters would be exceeding the cloud Cap");
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_SERVER_ERROR);

						}
					}
				}
				if (!isAnyActiveBasePack) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_419.getCode(),
							OrderError.ERROR_419.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
			} else if (orderRequest.getActionType().equals(ActionType.CHANGE_ADDON_QUANTITY)) {
				// Here the subscription ID names an addon rather than the base pack. The request's
				// skuCode is overwritten with that addon's SKU, and checkChangeDisallowed later
				// looks up the pack with it.
				String selectedAddonPackSku = null;
				int selectedAddonPackCount = 0;
				/*
				 * check if the requested number of quantities mentioned, if not throw new error
				 * numQuantity tag not found.
				 */

				if (StringUtils.isBlank(orderRequest.getNumQuantity())) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_403.getCode(),
							OrderError.ERROR_403.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}
				/*
				 * check if the current subscription active, if not throw error PacksData does
				 * not exist for the subscription.
				 */
				if (clientBackupPolicy.getPacks() == null || clientBackupPolicy.getPacks().size() <= 0) {
					OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_417.getCode(),
							OrderError.ERROR_417.getMessage());
					orderResponse.setOrderStatus(orderStatus);
					throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
				}

				for (PackElement existingPack : clientBackupPolicy.getPacks()) {
					if (existingPack.isSubscriptionActive()) {
						List<PackElement> existingAddonPacks = existingPack.getAddons() != null ? existingPack.getAddons() : new ArrayList<>();
						// The break leaves only this inner loop. If the first active base pack has
						// no addon with this subscription ID, the request fails with 420 before
						// other packs are checked.
						for (PackElement existingAddonPack : existingAddonPacks) {
							if (StringUtils.isNotBlank(existingAddonPack.getSubscriptionId())) {
								if (existingAddonPack.getSubscriptionId().equals(orderRequest.getSubscriptionID())) {
									selectedAddonPackSku = existingAddonPack.getSkuCode();
									orderRequest.setSkuCode(selectedAddonPackSku);
									break;
								}
							}
						}
						if (StringUtils.isEmpty(selectedAddonPackSku)) {
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_420.getCode(),
									OrderError.ERROR_420.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
						}

						if (selectedAddonPackSku != null) {
							for (PackElement existingAddonPack : existingAddonPacks) {
								if (StringUtils.isNotBlank(existingAddonPack.getSkuCode())
										&& existingAddonPack.getSkuCode().equals(orderRequest.getSkuCode())
										&& existingAddonPack.isSubscriptionActive()) {
									// The current quantity is the number of active addon entries
									// with this SKU. For example, three active entries give 3.
									selectedAddonPackCount++;
								}
							}
						}
						logger.debug(
								"process=change addon quantity selected addon Pack sku ={}, selectedactive  addon Pack count for customer={}",
								selectedAddonPackSku, selectedAddonPackCount);
						/*
						 * check if the selected addon pack count provided in change addon tag and
						 * currently active addon count is same
						 */
						if (selectedAddonPackCount == Integer.parseInt(orderRequest.getNumQuantity())) {
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_424.getCode(),
									OrderError.ERROR_424.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
						}

						/*
						 * check if the change is upgrade or downgrade by any chance, if its a downgrade
						 * 
						 * 1) Check if the customer utilized user, server and storage count is allocated
						 * with new addon plan?
						 * 
						 * 2) if allocated total server, user and storage is equal or more than the
						 * utilized ones, then allow change
						 * 
						 * 3)If less than the utilized user, server and storage count, then throw
						 * "customer utilized current existing capacity,hence cannot downgrade it"
						 */

						orderRequest.getOrderRequestMetaData().setSavedAddons(selectedAddonPackCount);
						if (selectedAddonPackCount > Integer.parseInt(orderRequest.getNumQuantity())) {
							orderRequest.getOrderRequestMetaData().setAddonQuantityReduced(true);
							checkChangeDisallowed(orderRequest, clientBackupPolicy, orderResponse);
						}

						/*
						 * the supported change quantity (MaxQuantity tag) cannot be increased
						 */
						String finalSelectedAddonPackSku = selectedAddonPackSku;

						MspPackRules.Base existingBaseRule = null;
						for (MspPackRules.Base basePlan : mspPackRules.getBase()) {
							if (basePlan.getSkuName().equals(existingPack.getSkuCode())) {
								existingBaseRule = basePlan;
								break;
							}
						}
						if (existingBaseRule != null) {
							Optional<MspPackRules.Addon> matchingAddon = existingBaseRule.getAddon().stream()
									.filter(addonRule -> addonRule.getSkuName().equals(finalSelectedAddonPackSku))
									.findFirst();
							// An addon SKU missing from the base rule has no quantity limit
							// applied.
							if (matchingAddon.isPresent()) {
								int allowedAddonPackCount = Integer.parseInt(matchingAddon.get().getNumQuantity());
								// -1 means the quantity is unlimited
								if (allowedAddonPackCount != -1
										&& Integer.parseInt(orderRequest.getNumQuantity()) > allowedAddonPackCount) {
									OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_426.getCode(),
											OrderError.ERROR_426.getMessage());
									orderResponse.setOrderStatus(orderStatus);
									throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
								}
							}
						}

						Pack selectedAddonPack = packsDao.getPack(cloudId, cloudName, selectedAddonPackSku, "true",
								PackType.BOTH.toString());
						if (selectedAddonPack.getSkuCode().startsWith(OrderConstants.SERVER_ADDON)) {
							checkServerLicense(orderRequest, orderResponse);
						}
						/**
						 * Check if the allocated user and storage counts for changed base and addon
						 * packs is more than the cap
						 */

						int addonsUserCount = 0;
						long addonsStorageCount = 0;
						int addonsServerCount = 0;
						int totalPackUserCount = 0;
						int totalPackServerCount = 0;
						// All active entries of the selected SKU are left out because they are
						// replaced by numQuantity copies. For example, an addon of 5 users × 3,
						// other addons with 2 users, and a base pack of 10 users give 27.
						List<PackElement> addonPacks = existingPack.getAddons();
						if (addonPacks != null) {
							for (PackElement addonPack : addonPacks) {
								if (addonPack.isSubscriptionActive()
										&& !addonPack.getSkuCode().equals(selectedAddonPackSku)) {
									if (addonPack.getSkuCode().startsWith(OrderConstants.SERVER_ADDON))
										addonsServerCount += addonPack.getMinUserCount();
									else
										addonsUserCount += addonPack.getMinUserCount();
									addonsStorageCount += addonPack.getStorageSize();
								}
							}
						}

						if (selectedAddonPack.getSkuCode().startsWith(OrderConstants.SERVER_ADDON))
							totalPackServerCount = (selectedAddonPack.getMinUserCount()
									* Integer.parseInt(orderRequest.getNumQuantity())) + addonsServerCount;
						else
							totalPackUserCount = (selectedAddonPack.getMinUserCount()
									* Integer.parseInt(orderRequest.getNumQuantity())) + addonsUserCount
									+ existingPack.getMinUserCount();

						long totalPackStorageCount = (selectedAddonPack.getStorageSize() * 1024
								* Integer.parseInt(orderRequest.getNumQuantity()))
								+ (addonsStorageCount * 1024)
								+ (existingPack.getStorageSize() * 1024);
						logger.debug(
								"The total pack user count ={} or storage count = {} or server count ={} with respect to the cloud user count={} or cloud storage count={} or server count={}",
								totalPackUserCount, totalPackStorageCount, totalPackServerCount, cloudUserCap,
								cloudStorageCap, cloudServerCap);

						if (selectedAddonPack != null && (totalPackUserCount > cloudUserCap
								|| totalPackStorageCount > cloudStorageCap || totalPackServerCount > cloudServerCap)) {
							logger.error("parameters would be exceeding the cloud Cap");
							OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
							orderResponse.setOrderStatus(orderStatus);
							throw new Exception(OrderConstants.ORDER_SERVER_ERROR);

						}
					}
				}
			}

			// The action was normalised at the start, so anything other than EXECUTE runs as
			// VALIDATE and gets the customer name echoed back.
			if (StringUtils.isNotBlank(orderRequest.getAction())
					&& orderRequest.getAction().equals(OrderConstants.VALIDATE)) {
				orderResponse.setCustomerName(orderRequest.getCustomerName());
			}

		} catch (Exception e) {
			throw e;
		}
		logger.debug("process= end of validation of a request for actionType={}, with reference number ={}",
				orderRequest.getAction(), orderRequest.getReferenceNumber());
	}

	/**
	 * Query the backup policies collection for the emailID and check if its policy
	 * name and subscriptionId is valid, such that, if its subscription is in active
	 * state, assign the same policy name to activate a new plan. this is for cases
	 * where, customer who already has active subscription on the platform,
	 * manually purchased a new subscription for the same customer.
	 * 
	 * Note: If the email is registered and valid for platform, but if it does not
	 * hold any active subscription, assign new policy name, as the existing one is
	 * invalid.
	 * 
	 * @param orderRequest
	 * @param policyName
	 * @param isUserRegistered
	 * @throws Exception
	 */
	private void checkAndGetIfCustomerIsActive(OrderRequest orderRequest, StringBuffer policyName,
			boolean isUserRegistered) throws Exception {
		// The break below exits only the inner pack loop, so later policies are still scanned.
		// activePolicy ends up as the last returned policy that holds an active pack, and its name
		// is reused for the new plan.
		if (isUserRegistered) {
			boolean isCustomerSubscribed = false;
			BackupPolicy activePolicy = null;

			List<String> existingPolicyNames = userDeviceCloudClient.getBackupPolicyNames(
					orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(),
					orderRequest.getUserEmail());
			if (existingPolicyNames != null) {
				List<BackupPolicy> customerPolicies = backupPolicyClient.getCustomerPolicy(
						orderRequest.getCloud().getCloudId(), existingPolicyNames);
				if (customerPolicies != null && customerPolicies.size() > 0) {
					for (BackupPolicy customerPolicy : customerPolicies) {
						List<PackElement> customerPolicyPacks = customerPolicy.getPacks();

						if (customerPolicyPacks != null && customerPolicyPacks.size() > 0) {
							for (PackElement customerPolicyPack : customerPolicyPacks) {
								if (customerPolicyPack != null && customerPolicyPack.isSubscriptionActive()) {
									isCustomerSubscribed = true;
									activePolicy = customerPolicy;
									break;
								}
							}
						}
					}
				}
			}
			logger.debug(
					"process=checkAndGetIfCustomerIsActive isUserRegistered={}, isCustomerSubscribed={}, activePolicy={}",
					isUserRegistered, isCustomerSubscribed, activePolicy);
			if (isCustomerSubscribed && activePolicy != null) {
				orderRequest.getOrderRequestMetaData().setPolicyName(activePolicy.getPolicyName());
			} else {
				// Appends "-" and the current time in milliseconds to the buffer passed in from
				// execute. For example, "dept.example" becomes "dept.example-<millis>". The buffer
				// is changed in place.
				orderRequest.getOrderRequestMetaData()
						.setPolicyName(policyName.append("-").append(System.currentTimeMillis()).toString());
			}
		} else {
			logger.debug("process=checkAndGetIfCustomerIsActive isUserRegistered={}", isUserRegistered);
			orderRequest.getOrderRequestMetaData()
					.setPolicyName(policyName.append("-").append(System.currentTimeMillis()).toString());
		}
		logger.debug("new policy={} which will be created for the customer={}",
				orderRequest.getOrderRequestMetaData().getPolicyName(), orderRequest.getCustomerName());
	}

	/**
	 * Check if subscriptionId provided in the request, if not mentioned for non
	 * registered emails, throw an error.
	 * 
	 * @param cloudId
	 * @param subscriptionId
	 * @param actionType
	 * @param orderResponse
	 * @throws Exception
	 */
	private void validateSubscriptionId(final int cloudId, final String subscriptionId, final ActionType actionType,
			OrderResponse orderResponse) throws Exception {
		// A subscription ID is required for every action except base plan activation and email
		// lookup.
		if (!actionType.equals(ActionType.ACTIVATE_BASE_PLAN) && !actionType.equals(ActionType.IS_EMAIL_REGISTERED)
				&& StringUtils.isBlank(subscriptionId)) {
			OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_402.getCode(),
					OrderError.ERROR_402.getMessage());
			orderResponse.setOrderStatus(orderStatus);
			throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
		}

		BackupPolicy clientBackupPolicy = backupPolicyClient.getBackupPolicyForSubscriptionIdMsp(cloudId,
				subscriptionId);
		// A missing policy is an error only for the action types listed below. Every other action
		// type continues with no policy.
		if (null == clientBackupPolicy) {
			if (actionType.equals(ActionType.CHANGE_BASE_PLAN)) {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_418.getCode(),
						OrderError.ERROR_418.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			} else if (actionType.equals(ActionType.ACTIVATE_ADDON)) {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_419.getCode(),
						OrderError.ERROR_419.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			} else if (actionType.equals(ActionType.CHANGE_ADDON_QUANTITY)) {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_420.getCode(),
						OrderError.ERROR_420.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			} else if (actionType.equals(ActionType.SUSPEND)) {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_433.getCode(),
						OrderError.ERROR_433.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			} else if (actionType.equals(ActionType.CANCEL)) {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_435.getCode(),
						OrderError.ERROR_435.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			} else if (actionType.equals(ActionType.RESUME)) {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_434.getCode(),
						OrderError.ERROR_434.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			}
		} else {
			logger.debug("Subscription Id provided ={} belongs to policy={}", subscriptionId,
					clientBackupPolicy.getPolicyName());
		}
	}

	private void checkServerLicense(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		boolean isWindowsServerBackupEnabled = false;
		List<CloudCustomisableDetails> cloudCustomisableDetails = cloudDao
				.getCloudCustomisableDetails(orderRequest.getCloud().getCloudName());
		if (cloudCustomisableDetails != null && cloudCustomisableDetails.size() > 0) {
			logger.debug("process=Iterating through the cloudCustomisableDetails to check if server license is enabled");
			for (CloudCustomisableDetails cloudCustomisableDetail : cloudCustomisableDetails) {
				// The license counts as enabled when an entry with this name exists; the entry's
				// value is not read.
				if (CPHelperConstant.WINDOWS_SERVER_BACKUP_LICENSE.equals(cloudCustomisableDetail.getName())) {
					isWindowsServerBackupEnabled = true;
					break;
				}
			}
		}
		logger.debug("check if server backup enabled = {}", isWindowsServerBackupEnabled);

		if (!isWindowsServerBackupEnabled) {
			OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_430.getCode(),
					OrderError.ERROR_430.getMessage());
			orderResponse.setOrderStatus(orderStatus);
			throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
		}
	}

	/**
	 * Checks that a downgrade or addon quantity reduction still covers what the customer already
	 * uses. Only the first active pack in the policy is counted, because of the break at the end
	 * of the loop. The base pack's own users and storage are counted only when the addon quantity
	 * is reduced. For a downgrade, the new base pack's counts are added further down instead.
	 */
	private void checkChangeDisallowed(OrderRequest orderRequest, BackupPolicy clientBackupPolicy,
			OrderResponse orderResponse) throws Exception {
		if (clientBackupPolicy != null) {
			int cloudId = orderRequest.getCloud().getCloudId();

			/*
			 * Get list of packs elements and then fetch the user/server/storage allocation
			 * details and compare it with the actual users
			 */
			long totalNoOfUsersAlloted = 0;
			long totalNoOfServersAlloted = 0;
			long totalStorageAlloted = 0;
			List<PackElement> packs = clientBackupPolicy.getPacks();

			if (packs != null && packs.size() > 0) {
				for (final PackElement pack : packs) {
					if (!pack.isSubscriptionActive()) {
						continue;
					}
					if (orderRequest.getOrderRequestMetaData().isAddonQuantityReduced()) {
						totalNoOfUsersAlloted = totalNoOfUsersAlloted + pack.getMinUserCount();
						totalStorageAlloted = totalStorageAlloted + pack.getStorageSize();
					}
					List<PackElement> addons = pack.getAddons();
					if (addons != null && addons.size() > 0) {
						for (final PackElement addon : addons) {
							if (addon.isSubscriptionActive()) {
								totalStorageAlloted = totalStorageAlloted + addon.getStorageSize();
								if (!addon.getSkuCode().contains(OrderConstants.SERVER_ADDON)) {
									totalNoOfUsersAlloted = totalNoOfUsersAlloted + addon.getMinUserCount();
								} else if (addon.getSkuCode().contains(OrderConstants.SERVER_ADDON)) {
									totalNoOfServersAlloted = totalNoOfServersAlloted + addon.getMinUserCount();
								}
							}
						}
					}
					// Ends the loop after the first active pack, so later active packs never add
					// to the allocation.
					break;
				}
				logger.debug(
						"process= calculate the customer pools before the change applied during change addon quantity, action=checkChangeDisallowed , totalNoOfUsersAlloted={}, totalNoOfServersAlloted={}, totalStorageAlloted={}",
						totalNoOfUsersAlloted, totalNoOfServersAlloted, totalStorageAlloted);
			}

			if (orderRequest.getOrderRequestMetaData().isAddonQuantityReduced()) {
				int selectedAddonPackCount = orderRequest.getOrderRequestMetaData().getSavedAddons();
				Pack newPack = packsDao.getPack(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), orderRequest.getSkuCode(), "true", PackType.ADDON.toString());
				// Removes (savedAddons − numQuantity) copies of the addon's counts. For example, 4
				// saved and 3 requested removes one copy. A server addon reduces the server total
				// and any other addon reduces the user total; storage drops in both cases.
				for (int removedPack = 0; removedPack < (selectedAddonPackCount
						- Integer.parseInt(orderRequest.getNumQuantity())); removedPack++) {
					if (orderRequest.getSkuCode().startsWith(OrderConstants.SERVER_ADDON)) {
						totalNoOfServersAlloted = totalNoOfServersAlloted - newPack.getMinUserCount();
					} else {
						totalNoOfUsersAlloted = totalNoOfUsersAlloted - newPack.getMinUserCount();
					}
					totalStorageAlloted = totalStorageAlloted - newPack.getStorageSize();
				}
				logger.debug(
						"process= calculate the customer pools after the change applied during remove addon checkChangeDisallowed , totalNoOfUsersAlloted={}, totalNoOfServersAlloted={}, totalStorageAlloted={}",
						totalNoOfUsersAlloted, totalNoOfServersAlloted, totalStorageAlloted);
			}
			/*
			 * Get the base pack details and check if the user/server/storage allocated is
			 * more than the actual users and then check if there are new client and servers
			 * been added on top that would unlike the downgrade intent.
			 */
			else if (orderRequest.getOrderRequestMetaData().isDowngrade()) {
				Pack newPack = packsDao.getPack(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), orderRequest.getSkuCode(), "true", PackType.BASE.toString());
				totalNoOfUsersAlloted = totalNoOfUsersAlloted + newPack.getMinUserCount();
				totalStorageAlloted = totalStorageAlloted + newPack.getStorageSize();
				logger.debug(
						"process= calculate the customer pools after the change applied during Downgrade checkChangeDisallowed , totalNoOfUsersAlloted={}, totalNoOfServersAlloted={}, totalStorageAlloted={}",
						totalNoOfUsersAlloted, totalNoOfServersAlloted, totalStorageAlloted);
			}

			/* Get current user and storage utilization details from cloud dashboard */
			User delegatedAdmin = userDeviceCloudClient.getDelegatedAdminFromPolicy(cloudId,
					clientBackupPolicy.getPolicyName());
			List<User> users = userDeviceCloudClient.getAllUsersByBackupPoliciesAdmin(cloudId,
					delegatedAdmin.getBackupPoliciesAdmin());
			long activeUsers = 0;
			long activeServerUsers = 0;
			long totalDiskSpaceUsedInKB = 0;
			double totalDiskSpaceUsedInGB = 0;

			if (users != null && users.size() > 0) {
				// Users whose type equals SERVER, ignoring case, count as servers and every other
				// user counts as a backup user. With no users, usage stays 0 and both comparisons
				// below pass unless an allocation is negative.
				List<User> backupUsers = users.stream()
						.filter((backupUser) -> !User.TYPE.SERVER.toString().equalsIgnoreCase(backupUser.getUserType()))
						.collect(Collectors.toList());
				List<User> serverUsers = users.stream()
						.filter((serverUser) -> User.TYPE.SERVER.toString().equalsIgnoreCase(serverUser.getUserType()))
						.collect(Collectors.toList());
				// The first element of the overview array is parsed as used disk space in KB. Any
				// other element is ignored.
				Object[] arr = userDeviceCloudClient.getCloudOverView(cloudId, true, delegatedAdmin.getBackupPoliciesAdmin(), null);
				totalDiskSpaceUsedInKB = Long.parseLong(String.valueOf(arr[0]));
				// Converts KB to GB with decimal divisors. For example, 2,500,000 KB becomes 2.5.
				// This is compared against pack storage sums that are not scaled, unlike the ×1024
				// used for the cloud caps in execute.
				totalDiskSpaceUsedInGB = totalDiskSpaceUsedInKB / 1000.0 / 1000.0;
				activeServerUsers = serverUsers.size();
				activeUsers = backupUsers.size();
				logger.debug(
						"process= calculate the customer pools utilized checkChangeDisallowed , totalNoOfUsersUsed={}, totalNoOfServersUsed={}, totalStorageUsed={}",
						activeUsers, activeServerUsers, totalDiskSpaceUsedInGB);
			}
			/*
			 * Compare the allocated users and storage with the utilized user and storage,
			 * if its less, then throw an error, else allow.
			 */

			if (activeUsers > totalNoOfUsersAlloted || activeServerUsers > totalNoOfServersAlloted) {
				// User and server counts are checked before storage, so a customer over on both
				// gets 427 rather than 428.
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_427.getCode(),
						OrderError.ERROR_427.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			}

			if (totalDiskSpaceUsedInGB > totalStorageAlloted) {
				OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_428.getCode(),
						OrderError.ERROR_428.getMessage());
				orderResponse.setOrderStatus(orderStatus);
				throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
			}
		}
	}
}
