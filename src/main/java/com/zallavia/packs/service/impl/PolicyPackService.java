/*
 * Handles policy-pack subscription orders for managed backup policies: activating or changing a
 * base plan, adding or re-counting addons, and suspending, cancelling or resuming a subscription.
 * execute routes each request by action type to one private handler. Every handler follows the
 * same shape: look up a catalogue Pack through PacksDao, load the customer's BackupPolicy through
 * BackupPolicyClient, edit the PackElement entries inside it, save the policy back, fill
 * OrderResponse and write an audit statistic through PackManagementService. The suspend, resume
 * and cancel paths also read the delegated admin user to reach the customer's other policies or
 * users.
 */
package com.zallavia.packs.service.impl;

import com.zallavia.packs.clients.BackupPolicyClient;
import com.zallavia.packs.clients.UserDeviceCloudClient;
import com.zallavia.packs.constants.ActionType;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.constants.PackType;
import com.zallavia.packs.element.MspPackRules;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.element.PackMapper;
import com.zallavia.packs.service.BaseOrderHandler;
import com.zallavia.packs.service.PackManagementService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.PackElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.PacksDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Pack;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed order handler for policy packs; it keeps no per-request state in fields, so all
 * order data travels through the OrderRequest and OrderResponse arguments and the fetched policy
 * objects.
 */
@Component
public class PolicyPackService implements BaseOrderHandler {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Catalogue lookup used with the cloud id, cloud name, sku code, the literal "true" and a
	 * PackType name to fetch a single pack template.
	 */
	@Autowired
	private PacksDao packsDao;

	/**
	 * Reads and saves backup policies, finds a policy by its base subscription id, and creates
	 * server policies for server addons.
	 */
	@Autowired
	private BackupPolicyClient backupPolicyClient;

	/**
	 * Reads the delegated admin of a policy, updates users, lists a policy's users and deletes
	 * users by name.
	 */
	@Autowired
	private UserDeviceCloudClient userDeviceCloudClient;

	/**
	 * Receives one audit statistic per completed order, formatted from an OrderConstants template.
	 */
	@Autowired
	private PackManagementService packManagementService;

	@Autowired
	private PackMapper packMapper;

	/**
	 * Per-sku rules for base plans: which addons a base plan allows, and which old addon skus are
	 * swapped for new ones after a base change.
	 */
	@Autowired
	private MspPackRules mspPackRules;

	/**
	 * Per-cloud configuration; suspend reads from it the number of days until a suspended
	 * subscription ends.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Accessors let callers replace four of the injected collaborators; packManagementService,
	 * packMapper and registry have none.
	 */
	public PacksDao getPacksDao() {
		return packsDao;
	}

	public void setPacksDao(PacksDao packsDao) {
		this.packsDao = packsDao;
	}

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

	public MspPackRules getMspPackRules() {
		return mspPackRules;
	}

	public void setMspPackRules(MspPackRules mspPackRules) {
		this.mspPackRules = mspPackRules;
	}

	/**
	 * Entry point for an order; it returns without doing anything unless the request's action
	 * equals OrderConstants.EXECUTE.
	 */
	@Override
	public void execute(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {

		try {
			// A null action is treated like any non-EXECUTE action and skipped, so no handler runs
			// and the response stays untouched.
			if (orderRequest.getAction() != null && orderRequest.getAction().equals(OrderConstants.EXECUTE)) {
				logger.debug("process= start of PackPolicy service with reference number ={}",
						orderRequest.getReferenceNumber());

				// The action-type checks are separate if statements rather than else-if; the
				// action type is compared against a different ActionType constant in each, and a
				// type matching none of them leaves the response untouched.
				if (orderRequest.getActionType().equals(ActionType.ACTIVATE_BASE_PLAN))
					activateBasePlan(orderRequest, orderResponse);

				if (orderRequest.getActionType().equals(ActionType.CHANGE_BASE_PLAN))
					changeBasePlan(orderRequest, orderResponse);

				if (orderRequest.getActionType().equals(ActionType.ACTIVATE_ADDON))
					activateAddon(orderRequest, orderResponse);

				if (orderRequest.getActionType().equals(ActionType.CHANGE_ADDON_QUANTITY))
					changeAddonQuantity(orderRequest, orderResponse);

				if (orderRequest.getActionType().equals(ActionType.SUSPEND))
					suspend(orderRequest, orderResponse);

				if (orderRequest.getActionType().equals(ActionType.CANCEL))
					cancel(orderRequest, orderResponse);

				if (orderRequest.getActionType().equals(ActionType.RESUME))
					resume(orderRequest, orderResponse);

				logger.debug("process= end of PackPolicy service with reference number ={}",
						orderRequest.getReferenceNumber());

			}
		} catch (Exception e) {
			// Exceptions from any handler propagate unchanged to the caller.
			throw e;
		}
	}

	/**
	 * Starts a new base subscription: stamps the active BASE catalogue pack with start time, a
	 * fresh UUID subscription id, customer and reference number, then stores it as the only pack
	 * of the policy named in the request metadata. If the pack or the policy is not found, nothing
	 * is saved and the response is not filled.
	 */
	private void activateBasePlan(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		Pack pack = packsDao.getPack(orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(),
				orderRequest.getSkuCode(), "true", PackType.BASE.toString());
		if (pack != null) {
			// One timestamp feeds both the start date and, for free packs, the end date, so the
			// two are exactly twelve months apart.
			long subscriptionStartDate = System.currentTimeMillis();
			pack.setSubscriptionStartDate(subscriptionStartDate);
			pack.setSubscriptionActive(true);
			pack.setSubscriptionId(UUID.randomUUID().toString());
			pack.setCustomerId(orderRequest.getCustomerId());
			pack.setReferenceNumber(orderRequest.getReferenceNumber());
			// Zero and negative costs both count as free. Calendar.add clamps the day, so a start
			// on 29 February ends on 28 February a year later; paid packs keep whatever end date
			// the catalogue pack carried.
			if (pack.getCost() <= 0) {
				// free packs expire after twelve months
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(subscriptionStartDate);
				calendar.add(Calendar.MONTH, 12);
				long subscriptionEndDate = calendar.getTimeInMillis();
				pack.setSubscriptionEndDate(subscriptionEndDate);
			}

			List<PackElement> packList = new ArrayList<>();
			// This path converts through PackMapper, while the other handlers copy properties with
			// BeanUtils.
			PackElement packElement = packMapper.toPackElement(pack);
			packList.add(packElement);
			logger.debug("the pack element ={} which will be added to the policy ={}", packElement,
					orderRequest.getOrderRequestMetaData().getPolicyName());

			BackupPolicy backupPolicy = backupPolicyClient.getBackupPolicy(orderRequest.getCloud().getCloudId(),
					orderRequest.getCloud().getCloudName(), orderRequest.getOrderRequestMetaData().getPolicyName());

			if (backupPolicy != null) {
				// setPacks replaces the whole pack list, so any packs the policy held before are
				// dropped, not deactivated.
				backupPolicy.setPacks(packList);
				backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), backupPolicy);
				orderResponse.setSkuCode(orderRequest.getSkuCode());
				orderResponse.setCustomerName(orderRequest.getCustomerName());
				orderResponse.setSubscriptionId(packElement.getSubscriptionId());
				orderResponse.setOwner(orderRequest.getUserEmail());
				orderResponse.setPolicyName(orderRequest.getOrderRequestMetaData().getPolicyName());

				// The audit message is built from the new subscription id and sku code, and the
				// request's customer id is recorded with it.
				packManagementService.saveStatisticToDatabase(
						orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(), String
								.format(OrderConstants.ACTIVATE_BASE_PLAN, orderResponse.getSubscriptionId(), pack.getSkuCode()),
						orderRequest.getCustomerId(), PCActionTypes.ACTIVATE_BASE_PLAN.getActionTypeValue());
			}
		}
	}

	/**
	 * Moves a subscription to another base sku while keeping its subscription id: the matching
	 * active pack and its active addons are closed, allowed addons are copied across, mapped
	 * addons are replaced by their new skus, and the new base element is appended to the same
	 * policy.
	 */
	private void changeBasePlan(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		Pack pack = packsDao.getPack(orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(),
				orderRequest.getSkuCode(), "true", PackType.BASE.toString());
		String subscriptionId = orderRequest.getSubscriptionID();
		String customerId = null;
		if (pack != null) {
			pack.setSubscriptionStartDate(System.currentTimeMillis());
			pack.setSubscriptionActive(true);
			// The request's subscription id is reused rather than a new UUID, so after the save
			// the policy holds the closed old element and the active new one under the same id.
			pack.setSubscriptionId(orderRequest.getSubscriptionID());
			pack.setCustomerId(orderRequest.getCustomerId());
			pack.setReferenceNumber(orderRequest.getReferenceNumber());

			// oldPackElement stays a freshly constructed element if no active pack matches, and
			// the audit call then reads its unset sku code and customer id.
			PackElement packElement = new PackElement();
			PackElement oldPackElement = new PackElement();
			// BeanUtils copies properties with matching names and types from Pack to PackElement.
			BeanUtils.copyProperties(pack, packElement);

			logger.debug("the pack element which will be added to the policy ={}", packElement);
			BackupPolicy clientBackupPolicy = backupPolicyClient.getBackupPolicyForSubscriptionIdMsp(
					orderRequest.getCloud().getCloudId(), subscriptionId);
			logger.debug("changing the base plan for policy={}", clientBackupPolicy.getPolicyName());
			if (clientBackupPolicy != null && clientBackupPolicy.getPacks() != null
					&& clientBackupPolicy.getPacks().size() > 0) {
				for (PackElement existingPack : clientBackupPolicy.getPacks()) {
					// Only an active pack carrying the request's subscription id is closed;
					// inactive history entries with the same id from earlier changes are skipped.
					if (existingPack.isSubscriptionActive()
							&& orderRequest.getSubscriptionID().equals(existingPack.getSubscriptionId())) {
						oldPackElement = existingPack;
						existingPack.setSubscriptionActive(false);
						existingPack.setSubscriptionEndDate(System.currentTimeMillis());
						// The old pack's customer id is later written onto the new base element,
						// replacing the request's customer id set above.
						customerId = existingPack.getCustomerId();
						// A missing addon list is replaced by an empty one, so the streams below
						// always have a list to read.
						List<PackElement> existingAddons = existingPack.getAddons();
						if (existingAddons == null) {
							existingAddons = new ArrayList<>();
							existingPack.setAddons(existingAddons);
						}
						// The stream mutates the original addon objects, so the old pack's own
						// list sees them closed; existingAddons then holds only those that were
						// active. Example: addons A active and B inactive give existingAddons =
						// [A], with A now inactive and ended now, and B untouched.
						existingAddons = existingAddons.stream().filter(Objects::nonNull)
								.filter(PackElement::isSubscriptionActive).map(activeExistingAddon -> {
									activeExistingAddon.setSubscriptionActive(false);
									activeExistingAddon.setSubscriptionEndDate(System.currentTimeMillis());
									return activeExistingAddon;
								}).collect(Collectors.toList());

						// The first base rule whose sku name equals the new sku wins.
						MspPackRules.Base newPackBaseRule = null;
						for (MspPackRules.Base base : mspPackRules.getBase()) {
							if (base.getSkuName().equals(packElement.getSkuCode())) {
								newPackBaseRule = base;
								break;
							}
						}

						packElement.setCustomerId(customerId);
						// To get the addons which are allowed in newBase Plan
						List<String> addonsAllowed = newPackBaseRule.getAddon().stream()
								.map(MspPackRules.Addon::getSkuName).collect(Collectors.toList());
						// Only addons that were active before the change and whose sku the new
						// base rule allows are carried over. The replacement mapping below is
						// built from the rule's old-to-new sku pairs whose old sku appears
						// anywhere in the old pack's full addon list, inactive addons included,
						// and replaceExistingAddon collects every old addon with such an old sku.
						List<PackElement> filteredExistingAddons = existingAddons.stream()
								.filter(filterAddon -> addonsAllowed.contains(filterAddon.getSkuCode()))
								.collect(Collectors.toList());

						// allowedListOfReplaceAddonPackAfterChangeSku is the
						// List of Addons that are allowed to replace based on the new BasePack TO which
						// Customer wants to change
						List<MspPackRules.ReplaceAddonPackAfterChangeSku> allowedListOfReplaceAddonPackAfterChangeSku = newPackBaseRule
								.getChangeSku().getReplaceAddonPackAfterChangeSku();
						// addonMapForReplaceAfterChangeSku is the list of Addons that are
						// actually assigned to the customer which he wants to replace them after basepack change TO one of the
						// addons mentioned in allowedListOfReplaceAddonPackAfterChangeSku
						List<MspPackRules.ReplaceAddonPackAfterChangeSku> addonMapForReplaceAfterChangeSku = allowedListOfReplaceAddonPackAfterChangeSku
								.stream()
								.filter(mapping -> existingPack.getAddons().stream()
										.anyMatch(existingAddon -> existingAddon.getSkuCode()
												.equals(mapping.getOldAddonSkuName())))
								.map(mapping -> new MspPackRules.ReplaceAddonPackAfterChangeSku(mapping.getOldAddonSkuName(),
										mapping.getNewAddonSkuName()))
								.collect(Collectors.toList());
						// here are the addons which are assigned to the customer which needs to be
						// replaced
						List<PackElement> replaceExistingAddon = existingPack.getAddons().stream()

								.filter(existingAddon -> addonMapForReplaceAfterChangeSku.stream()
										.anyMatch(mapping -> existingAddon.getSkuCode()
												.equals(mapping.getOldAddonSkuName())))
								.collect(Collectors.toList());

						// Carried-over addons are fresh copies, so the closed originals in the old
						// pack are not changed. Each copy keeps its sku and subscription id, gets
						// a new start time, an end date of 0, and the request's customer and
						// reference number. An addon whose sku is both allowed and mapped is
						// carried over and also receives a replacement below.
						if (filteredExistingAddons != null && filteredExistingAddons.size() > 0) {
							List<PackElement> existingAddonsInNewBasePack = new ArrayList<>();
							for (PackElement filteredExistingAddon : filteredExistingAddons) {
								PackElement existingAddonInNewBasePack = new PackElement();
								BeanUtils.copyProperties(filteredExistingAddon, existingAddonInNewBasePack);
								existingAddonInNewBasePack.setSubscriptionStartDate(System.currentTimeMillis());
								existingAddonInNewBasePack.setSubscriptionActive(true);
								existingAddonInNewBasePack.setSubscriptionEndDate(0L);
								existingAddonInNewBasePack.setCustomerId(orderRequest.getCustomerId());
								existingAddonInNewBasePack.setReferenceNumber(orderRequest.getReferenceNumber());
								existingAddonsInNewBasePack.add(existingAddonInNewBasePack);
							}
							// The carried-over list replaces whatever addon list was copied from
							// the catalogue pack.
							packElement.setAddons(existingAddonsInNewBasePack);
						}

						// Each mapping pair yields one new addon from the catalogue under the new
						// sku.
						if (addonMapForReplaceAfterChangeSku != null && addonMapForReplaceAfterChangeSku.size() > 0) {
							List<PackElement> replacedAddonsInNewBasePack = new ArrayList<>();
							for (MspPackRules.ReplaceAddonPackAfterChangeSku replaceAddonPackAfterChangeSku : addonMapForReplaceAfterChangeSku) {
								// Example: a pair from old sku X to new sku Y with one old X addon
								// whose id is S1 produces an active Y addon with subscription id
								// S1. When several old addons share sku X, only the first one's id
								// is reused.
								logger.debug("Addon Pack to replace after change SKU is {}",
										replaceAddonPackAfterChangeSku.toString());

								// this pack is addon, which is replacing the existing
								Pack replacedPack = packsDao.getPack(orderRequest.getCloud().getCloudId(),
										orderRequest.getCloud().getCloudName(),
										replaceAddonPackAfterChangeSku.getNewAddonSkuName(), "true",
										PackType.ADDON.toString());
								// Lets find old Addon subscription id to be replaced with replacedPack
								List<String> addonSubscriptionIds = replaceExistingAddon.stream()
										.filter(existingAddon -> existingAddon.getSkuCode().equals(
												replaceAddonPackAfterChangeSku.getOldAddonSkuName()))
										.map(PackElement::getSubscriptionId).collect(Collectors.toList());

								// The replacement is stamped like the carried-over addons, but its
								// end date is left as the catalogue pack had it.
								replacedPack.setSubscriptionStartDate(System.currentTimeMillis());
								replacedPack.setSubscriptionActive(true);
								replacedPack.setCustomerId(orderRequest.getCustomerId());
								replacedPack.setReferenceNumber(orderRequest.getReferenceNumber());
								// Reusing the Addon subscription id assigned to the old addon
								replacedPack.setSubscriptionId(addonSubscriptionIds.get(0));

								PackElement replacedPackElement = new PackElement();
								BeanUtils.copyProperties(replacedPack, replacedPackElement);
								replacedAddonsInNewBasePack.add(replacedPackElement);
							}
							// When nothing was carried over, the addon list is whatever BeanUtils
							// copied from the catalogue pack, which may be null.
							if (packElement.getAddons() == null) {
								packElement.setAddons(new ArrayList<>());
							}
							packElement.getAddons().addAll(replacedAddonsInNewBasePack);
						}
					}
				}
			}
			// The new base element is appended, not swapped in, so the closed old element stays in
			// the policy's list.
			clientBackupPolicy.getPacks().add(packElement);
			backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
					orderRequest.getCloud().getCloudName(), clientBackupPolicy);
			orderResponse.setSkuCode(orderRequest.getSkuCode());
			orderResponse.setSubscriptionId(packElement.getSubscriptionId());
			orderResponse.setCustomerName(orderRequest.getCustomerName());
			// The audit records the subscription id with the old and new sku codes, under the old
			// pack's customer id.
			packManagementService.saveStatisticToDatabase(
					orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(),
					String.format(OrderConstants.CHANGE_BASE_PLAN, orderRequest.getSubscriptionID(),
							oldPackElement.getSkuCode(), packElement.getSkuCode()),
					oldPackElement.getCustomerId(), PCActionTypes.CHANGE_BASE_PLAN.getActionTypeValue());

		}
	}

	/**
	 * Adds one addon to an existing base subscription: the active ADDON catalogue pack gets a
	 * fresh UUID subscription id and is appended to the addon list of the active base pack
	 * carrying the request's subscription id. Server addons also create a separate server policy
	 * and grant it to the policy's delegated admin.
	 */
	private void activateAddon(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		User delegatedAdmin = null;
		String serverPolicy;
		String customerId = null;
		Pack pack = packsDao.getPack(orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(),
				orderRequest.getSkuCode(), "true", PackType.ADDON.toString());
		String subscriptionId = orderRequest.getSubscriptionID();
		if (pack != null) {
			pack.setSubscriptionStartDate(System.currentTimeMillis());
			pack.setSubscriptionActive(true);
			pack.setCustomerId(orderRequest.getCustomerId());
			pack.setSubscriptionId(UUID.randomUUID().toString());
			pack.setReferenceNumber(orderRequest.getReferenceNumber());

			PackElement packElement = new PackElement();
			BeanUtils.copyProperties(pack, packElement);

			logger.debug("the pack element which will be added to the policy ={}", packElement);
			BackupPolicy clientBackupPolicy = backupPolicyClient.getBackupPolicyForSubscriptionIdMsp(
					orderRequest.getCloud().getCloudId(), subscriptionId);
			logger.debug("activating the addon for policy={}", clientBackupPolicy.getPolicyName());
			// The request is changed in place so that it carries the client policy's name when it
			// is passed to createServerPolicy and to anything that reads the request afterwards.
			orderRequest.getOrderRequestMetaData().setPolicyName(clientBackupPolicy.getPolicyName());
			// Only skus starting with the OrderConstants.SERVER_ADDON prefix trigger the
			// server-policy and admin update.
			if (packElement.getSkuCode().startsWith(OrderConstants.SERVER_ADDON)) {
				serverPolicy = backupPolicyClient.createServerPolicy(orderRequest, orderResponse);
				delegatedAdmin = userDeviceCloudClient.getDelegatedAdminFromPolicy(orderRequest.getCloud().getCloudId(),
						clientBackupPolicy.getPolicyName());
				// The new policy name is added to the list the user object returns, and the whole
				// user is then sent to updateUser.
				List<String> backupPolicyAdmin = delegatedAdmin.getBackupPoliciesAdmin();
				backupPolicyAdmin.add(serverPolicy);
				userDeviceCloudClient.updateUser(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), delegatedAdmin);
			}

			if (clientBackupPolicy != null && clientBackupPolicy.getPacks() != null
					&& clientBackupPolicy.getPacks().size() > 0) {
				// If no active pack matches, the addon is not attached, yet the policy is still
				// saved and the audit is written with a null customer id.
				for (PackElement existingPack : clientBackupPolicy.getPacks()) {
					if (existingPack.isSubscriptionActive()
							&& orderRequest.getSubscriptionID().equals(existingPack.getSubscriptionId())) {
						List<PackElement> existingAddons = existingPack.getAddons();
						customerId = existingPack.getCustomerId();
						if (existingAddons == null) {
							existingAddons = new ArrayList<>();
							existingPack.setAddons(existingAddons);
						}
						existingAddons.add(packElement);
					}
				}
			}
			backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
					orderRequest.getCloud().getCloudName(), clientBackupPolicy);
			orderResponse.setSkuCode(orderRequest.getSkuCode());
			orderResponse.setCustomerName(orderRequest.getCustomerName());
			orderResponse.setSubscriptionId(packElement.getSubscriptionId());
			packManagementService.saveStatisticToDatabase(
					orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(), String.format(
							OrderConstants.ACTIVATE_ADDON, orderRequest.getSubscriptionID(), packElement.getSkuCode()),
					customerId, PCActionTypes.ACTIVATE_ADDON.getActionTypeValue());
		}
	}

	/**
	 * Brings the count of one addon sku to the requested quantity. savedAddons is the current
	 * count and numQuantity the target; the difference decides how many addons are closed or
	 * added.
	 */
	private void changeAddonQuantity(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		String subscriptionId = orderRequest.getSubscriptionID();
		String customerId = null;
		// numQuantity is parsed with Integer.parseInt; a non-numeric value throws
		// NumberFormatException before anything is saved.
		int selectedAddonPackCount = orderRequest.getOrderRequestMetaData().getSavedAddons();
		BackupPolicy clientBackupPolicy = backupPolicyClient
				.getBackupPolicyForSubscriptionIdMsp(orderRequest.getCloud().getCloudId(), subscriptionId);
		logger.debug("changing addon quantity for policy={}", clientBackupPolicy.getPolicyName());
		Pack pack = packsDao.getPack(orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(),
				orderRequest.getSkuCode(), "true", PackType.ADDON.toString());
		// remove the addon pack
		if (selectedAddonPackCount > Integer.parseInt(orderRequest.getNumQuantity())) {
			// Example: saved 3 and target 1 closes 2 active addons of this sku. Equal counts take
			// the adding branch, whose loop then runs zero times.
			logger.debug("removing the addon pack ={}", orderRequest.getSkuCode());
			// Each active base pack gets its own removal pass and its own save of the policy.
			for (PackElement existingPack : clientBackupPolicy.getPacks()) {
				if (existingPack.isSubscriptionActive()) {
					customerId = existingPack.getCustomerId();
					List<PackElement> existingAddons = existingPack.getAddons();
					for (int i = 0; i < selectedAddonPackCount - Integer.parseInt(orderRequest.getNumQuantity()); i++) {
						// Each outer pass closes the first still-active addon of the sku and
						// stops; when fewer matches exist than passes, the extra passes change
						// nothing.
						for (PackElement existingAddon : existingAddons) {
							if (existingAddon.isSubscriptionActive()
									&& existingAddon.getSkuCode().equals(pack.getSkuCode())) {
								existingAddon.setSubscriptionActive(false);
								existingAddon.setSubscriptionEndDate(System.currentTimeMillis());
								existingAddon.setReferenceNumber(orderRequest.getReferenceNumber());
								break;
							}
						}
					}
					backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
							orderRequest.getCloud().getCloudName(), clientBackupPolicy);
				}
			}
		} else {
			// adding addon pack
			logger.debug("adding the addon pack ={}", orderRequest.getSkuCode());
			// The customer id is left as the catalogue pack had it, unlike the other handlers,
			// which set it from the request.
			pack.setSubscriptionStartDate(System.currentTimeMillis());
			pack.setSubscriptionActive(true);
			pack.setReferenceNumber(orderRequest.getReferenceNumber());
			pack.setSubscriptionId(UUID.randomUUID().toString());

			PackElement packElement = new PackElement();
			BeanUtils.copyProperties(pack, packElement);
			logger.debug("the addon pack element which will be added to the policy ={}", packElement);
			if (clientBackupPolicy != null && clientBackupPolicy.getPacks() != null
					&& clientBackupPolicy.getPacks().size() > 0) {
				// Example: saved 1 and target 3 appends 2 entries. The same PackElement instance
				// is appended each time, so every added entry shares one object and one
				// subscription id.
				for (int i = 0; i < (Integer.parseInt(orderRequest.getNumQuantity()) - selectedAddonPackCount); i++) {
					for (PackElement existingPack : clientBackupPolicy.getPacks()) {
						// Only the first active base pack receives the new addons, because of the
						// break.
						if (existingPack.isSubscriptionActive()) {
							customerId = existingPack.getCustomerId();
							List<PackElement> existingAddons = existingPack.getAddons();
							existingAddons.add(packElement);
							break;
						}
					}
				}
				backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), clientBackupPolicy);
			}
		}
		// The response carries the base subscription id from the request, not an addon's id.
		orderResponse.setSkuCode(orderRequest.getSkuCode());
		orderResponse.setCustomerName(orderRequest.getCustomerName());
		orderResponse.setSubscriptionId(subscriptionId);
		// The audit records the target quantity, not the difference.
		packManagementService.saveStatisticToDatabase(
				orderRequest.getCloud().getCloudId(), orderRequest.getCloud().getCloudName(),
				String.format(OrderConstants.CHANGE_ADDON_QUANTITY, orderRequest.getSubscriptionID(),
						orderRequest.getNumQuantity(), orderRequest.getSkuCode()),
				customerId, PCActionTypes.CHANGE_ADDON_QUANTITY.getActionTypeValue());
	}

	/**
	 * Suspends a subscription without closing it: the customer's other policies are deactivated
	 * and saved, and the first active pack of the client policy keeps its active flag but gets an
	 * end date a configured number of days ahead.
	 */
	private void suspend(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		String subscriptionId = orderRequest.getSubscriptionID();

		int subscriptionEndDateOffset = registry.get(orderRequest.getCloud().getCloudId())
				.getNoOfDaysToCancelSuspendedSubscription();

		long currentTime = System.currentTimeMillis();
		String skuCode = null;
		String customerId = null;
		// Example: a 30-day setting gives now plus 2,592,000,000 ms. TimeUnit returns a long, so
		// the day count cannot overflow int milliseconds.
		long subscriptionEndDate = currentTime + TimeUnit.DAYS.toMillis(subscriptionEndDateOffset);

		logger.debug("need to update pack subscription end date to {} days after, which is={} millis",
				subscriptionEndDateOffset, subscriptionEndDate);
		BackupPolicy clientBackupPolicy = backupPolicyClient
				.getBackupPolicyForSubscriptionIdMsp(orderRequest.getCloud().getCloudId(), subscriptionId);
		// This inactive flag is saved only through the save further below, which runs only when
		// the policy has an active pack.
		clientBackupPolicy.setActive(false);
		User delegatedAdmin = userDeviceCloudClient.getDelegatedAdminFromPolicy(orderRequest.getCloud().getCloudId(),
				clientBackupPolicy.getPolicyName());
		List<BackupPolicy> customerPolicies = backupPolicyClient.getCustomerPolicy(
				orderRequest.getCloud().getCloudId(), delegatedAdmin.getBackupPoliciesAdmin());

		// The client policy is excluded by name because it is saved separately below, together
		// with its pack change.
		for (BackupPolicy customerPolicy : customerPolicies) {
			if (!customerPolicy.getPolicyName().equals(clientBackupPolicy.getPolicyName())) {
				logger.debug("suspending the policy={}", customerPolicy.getPolicyName());
				customerPolicy.setActive(false);
				backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), customerPolicy);
			}
		}

		if (clientBackupPolicy != null && clientBackupPolicy.getPacks() != null
				&& clientBackupPolicy.getPacks().size() > 0) {
			// Only the first non-null active pack is changed; its addons keep their own dates.
			Optional<PackElement> optionalFirstMatchingElement = clientBackupPolicy.getPacks().stream()
					.filter(Objects::nonNull)
					.filter(PackElement::isSubscriptionActive)
					.findFirst();

			if (optionalFirstMatchingElement.isPresent()) {
				PackElement firstMatchingElement = optionalFirstMatchingElement.get();
				firstMatchingElement.setReferenceNumber(orderRequest.getReferenceNumber());
				firstMatchingElement.setSubscriptionEndDate(subscriptionEndDate);
				skuCode = firstMatchingElement.getSkuCode();
				customerId = firstMatchingElement.getCustomerId();
				logger.debug("updating the main subscription policy={}", clientBackupPolicy.getPolicyName());
				backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), clientBackupPolicy);
				orderResponse.setSkuCode(orderRequest.getSkuCode());
				orderResponse.setCustomerName(orderRequest.getCustomerName());
				orderResponse.setSubscriptionId(subscriptionId);
				packManagementService.saveStatisticToDatabase(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(),
						String.format(OrderConstants.SUSPEND_AUDIT, orderRequest.getSubscriptionID(), skuCode),
						customerId, PCActionTypes.SUSPEND.getActionTypeValue());
			}
		}
	}

	/**
	 * Ends a subscription: closes the first active pack and all of its addons, deactivates the
	 * client policy, then deletes every user of that policy. Unlike suspend and resume, the
	 * customer's other policies are not touched.
	 */
	private void cancel(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		String subscriptionId = orderRequest.getSubscriptionID();
		String skuCode = null;
		String customerId = null;
		BackupPolicy clientBackupPolicy = backupPolicyClient
				.getBackupPolicyForSubscriptionIdMsp(orderRequest.getCloud().getCloudId(), subscriptionId);
		logger.debug("cancelling the base plan for policy={}", clientBackupPolicy.getPolicyName());
		if (clientBackupPolicy != null && clientBackupPolicy.getPacks() != null
				&& clientBackupPolicy.getPacks().size() > 0) {

			Optional<PackElement> optionalFirstMatchingElement = clientBackupPolicy.getPacks().stream()
					.filter(Objects::nonNull)
					.filter(PackElement::isSubscriptionActive)
					.findFirst();

			if (optionalFirstMatchingElement.isPresent()) {
				PackElement firstMatchingElement = optionalFirstMatchingElement.get();
				firstMatchingElement.setSubscriptionActive(false);
				firstMatchingElement.setSubscriptionEndDate(System.currentTimeMillis());
				firstMatchingElement.setReferenceNumber(orderRequest.getReferenceNumber());
				skuCode = firstMatchingElement.getSkuCode();
				customerId = firstMatchingElement.getCustomerId();

				// Every addon of the pack is closed and has its end date overwritten, including
				// addons that were already inactive.
				if (firstMatchingElement.getAddons() != null && firstMatchingElement.getAddons().size() > 0) {
					for (PackElement firstMatchingElementAddon : firstMatchingElement.getAddons()) {
						firstMatchingElementAddon.setSubscriptionActive(false);
						firstMatchingElementAddon.setSubscriptionEndDate(System.currentTimeMillis());
						firstMatchingElementAddon.setReferenceNumber(orderRequest.getReferenceNumber());
					}
				}
			}
			// The policy is deactivated and saved even when no active pack was found; skuCode and
			// customerId then stay null in the audit.
			clientBackupPolicy.setActive(false);
			backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
					orderRequest.getCloud().getCloudName(), clientBackupPolicy);
			User delegatedAdmin = userDeviceCloudClient.getDelegatedAdminFromPolicy(
					orderRequest.getCloud().getCloudId(), clientBackupPolicy.getPolicyName());
			// The delegated admin is copied into a UserElement on the request metadata before
			// deleteUsersByName receives the request.
			UserElement customerUser = new UserElement();
			BeanUtils.copyProperties(delegatedAdmin, customerUser);
			orderRequest.getOrderRequestMetaData().setCustomerUser(customerUser);
			List<String> policyNames = new ArrayList<>();
			policyNames.add(clientBackupPolicy.getPolicyName());
			List<User> userList = userDeviceCloudClient.getAllUsersForPolicy(orderRequest.getCloud().getCloudId(),
					orderRequest.getCloud().getCloudName(), policyNames);
			// Users are removed by user name, collected from all users assigned to this single
			// policy.
			List<String> userNameList = userList.stream().map(User::getUserName).collect(Collectors.toList());
			userDeviceCloudClient.deleteUsersByName(orderRequest, userNameList, orderResponse);
			orderResponse.setSkuCode(orderRequest.getSkuCode());
			orderResponse.setCustomerName(orderRequest.getCustomerName());
			orderResponse.setSubscriptionId(subscriptionId);
			packManagementService.saveStatisticToDatabase(orderRequest.getCloud().getCloudId(),
					orderRequest.getCloud().getCloudName(),
					String.format(OrderConstants.CANCEL_AUDIT, orderRequest.getSubscriptionID(), skuCode), customerId,
					PCActionTypes.CANCEL.getActionTypeValue());
		}
	}

	/**
	 * Reverses suspend: the client policy and the delegated admin's other policies are set active
	 * again, and the first active pack's end date is cleared.
	 */
	private void resume(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
		String subscriptionId = orderRequest.getSubscriptionID();
		String skuCode = null;
		String customerId = null;
		BackupPolicy clientBackupPolicy = backupPolicyClient
				.getBackupPolicyForSubscriptionIdMsp(orderRequest.getCloud().getCloudId(), subscriptionId);
		clientBackupPolicy.setActive(true);
		User delegatedAdmin = userDeviceCloudClient.getDelegatedAdminFromPolicy(orderRequest.getCloud().getCloudId(),
				clientBackupPolicy.getPolicyName());
		List<BackupPolicy> customerPolicies = backupPolicyClient.getCustomerPolicy(
				orderRequest.getCloud().getCloudId(), delegatedAdmin.getBackupPoliciesAdmin());

		// As in suspend, the client policy is skipped here and saved only in the branch below.
		for (BackupPolicy customerPolicy : customerPolicies) {
			if (!customerPolicy.getPolicyName().equals(clientBackupPolicy.getPolicyName())) {
				logger.debug("resuming the policy={}", customerPolicy.getPolicyName());
				customerPolicy.setActive(true);
				backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), customerPolicy);
			}
		}

		if (clientBackupPolicy != null && clientBackupPolicy.getPacks() != null
				&& clientBackupPolicy.getPacks().size() > 0) {

			Optional<PackElement> optionalFirstMatchingElement = clientBackupPolicy.getPacks().stream()
					.filter(Objects::nonNull)
					.filter(PackElement::isSubscriptionActive)
					.findFirst();

			if (optionalFirstMatchingElement.isPresent()) {
				PackElement firstMatchingElement = optionalFirstMatchingElement.get();
				firstMatchingElement.setReferenceNumber(orderRequest.getReferenceNumber());
				// An end date of 0 clears the date set by suspend; the carried-over addons in a
				// base plan change use the same value for an open-ended subscription.
				firstMatchingElement.setSubscriptionEndDate(0L);
				skuCode = firstMatchingElement.getSkuCode();
				customerId = firstMatchingElement.getCustomerId();
				logger.debug("updating the main subscription policy={}", clientBackupPolicy.getPolicyName());
				backupPolicyClient.saveBackupPolicy(orderRequest.getCloud().getCloudId(),
						orderRequest.getCloud().getCloudName(), clientBackupPolicy);
			}
			// The response and audit are written whenever the policy has packs, even if none is
			// active; skuCode and customerId are then null.
			orderResponse.setSkuCode(orderRequest.getSkuCode());
			orderResponse.setCustomerName(orderRequest.getCustomerName());
			orderResponse.setSubscriptionId(subscriptionId);
			packManagementService.saveStatisticToDatabase(orderRequest.getCloud().getCloudId(),
					orderRequest.getCloud().getCloudName(),
					String.format(OrderConstants.RESUME_AUDIT, orderRequest.getSubscriptionID(), skuCode), customerId,
					PCActionTypes.RESUME.getActionTypeValue());
		}
	}

}
