/*
 * Checks orders against subscriptions that already exist. Each test first activates a base plan
 * for a fresh customer through PacksTestBase. It then sends add-on, quantity, plan-change,
 * suspend, resume or cancel orders and inspects the packs, users, audits and mails left in the
 * in-memory store. Rejections are read as status codes through statusOf, and several rejection
 * tests then confirm the packs did not change. Server add-ons are added by calling
 * PolicyPackService directly, because acknowledgeOrder refuses them.
 */
package com.zallavia.packs;

import com.zallavia.packs.constants.ActionType;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.service.impl.PolicyPackService;
import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class ExistingCustomerOrderTest extends PacksTestBase {

	@Autowired
	private PolicyPackService policyPackService;

	/**
	 * Takes the first active pack of the customer's policy; after a plan change the old pack is
	 * inactive, so this finds the new one. It throws NoSuchElementException when no pack is
	 * active.
	 */
	private PackElement basePack(OrderResponse activated) {
		return store.policies.get(activated.getPolicyName()).getPacks().stream()
				.filter(PackElement::isSubscriptionActive).findFirst().orElseThrow();
	}

	/**
	 * A quantity change shows up as the size of this list, for example 3 after quantity "3" is
	 * set.
	 */
	private List<PackElement> activeAddons(OrderResponse activated, String skuCode) {
		return basePack(activated).getAddons().stream()
				.filter(addon -> addon.isSubscriptionActive() && addon.getSkuCode().equals(skuCode)).toList();
	}

	/**
	 * Fails at once if any status was set, so callers can rely on the returned subscription id
	 * belonging to the new add-on.
	 */
	private OrderResponse addon(OrderResponse activated, String skuCode) {
		OrderResponse orderResponse = acknowledge(existing(ActionType.ACTIVATE_ADDON, activated.getSubscriptionId(), skuCode));
		assertThat(orderResponse.getOrderStatus()).isNull();
		return orderResponse;
	}

	/** A server add-on, added from behind the licence check that refuses it to acknowledgeOrder. */
	private void serverAddon(OrderResponse activated) throws Exception {
		// The fresh response is discarded; the test checks only the store's state afterwards.
		policyPackService.execute(existing(ActionType.ACTIVATE_ADDON, activated.getSubscriptionId(), "SRVAD1"),
				new OrderResponse());
	}

	/**
	 * No SKU is sent; the subscription id alone picks the add-on whose count changes.
	 */
	private OrderRequest quantity(String subscriptionId, String numQuantity) {
		OrderRequest orderRequest = existing(ActionType.CHANGE_ADDON_QUANTITY, subscriptionId, null);
		orderRequest.setNumQuantity(numQuantity);
		return orderRequest;
	}

	/** Users of the customer's policy beside the customer, as devices would bring them. */
	private void addUsers(OrderResponse activated, int count) {
		// Each user is active and tied to the customer's policy, so it counts toward the users in
		// use that quantity and downgrade orders are checked against.
		for (int i = 0; i < count; i++) {
			User user = new User();
			user.setUserName(activated.getPolicyName() + "-user" + i);
			user.setPolicyName(activated.getPolicyName());
			user.setActive(true);
			store.users.put(user.getUserName(), user);
		}
	}

	@Test
	void anEndpointAddonIsAddedToTheActiveBasePack() {
		OrderResponse activated = activate("UB10");
		// The audit count is taken after activation, so the single extra audit belongs to the
		// add-on order.
		int audits = store.audits.size();

		OrderResponse orderResponse = acknowledge(existing(ActionType.ACTIVATE_ADDON, activated.getSubscriptionId(), "UBAD5U"));

		assertThat(orderResponse.getOrderStatus()).isNull();
		List<PackElement> addons = activeAddons(activated, "UBAD5U");
		assertThat(addons).hasSize(1);
		// The add-on gets a subscription id of its own, distinct from the base pack's id.
		assertThat(addons.get(0).getSubscriptionId()).isEqualTo(orderResponse.getSubscriptionId())
				.isNotEqualTo(activated.getSubscriptionId());
		assertThat(store.audits).hasSize(audits + 1);
		assertThat(lastMail().getAction()).isEqualTo("endpoint-add-on-plan");
		// The user pool rises from the 10 in the UB10 welcome mail to 15 once UBAD5U is added.
		assertThat(lastMail().getUserPool()).isEqualTo("15");
	}

	@Test
	void addonActivationRejections() {
		Cloud cloud = store.seed.clouds.get(0);
		OrderResponse free = activate("FRM5U");
		OrderResponse paid = activate("UB10");
		addon(paid, "UBAD5U");
		OrderResponse other = activate("UB10");

		// Each order changes one thing: a free plan's subscription, a different add-on SKU while
		// UBAD5U is held, UBAD5U again, an unknown subscription, and a server add-on sent through
		// acknowledgeOrder.
		assertThat(statusOf(existing(ActionType.ACTIVATE_ADDON, free.getSubscriptionId(), "UBAD5U"))).isEqualTo(432);
		assertThat(statusOf(existing(ActionType.ACTIVATE_ADDON, paid.getSubscriptionId(), "UBAD10U"))).isEqualTo(425);
		assertThat(statusOf(existing(ActionType.ACTIVATE_ADDON, paid.getSubscriptionId(), "UBAD5U"))).isEqualTo(437);
		assertThat(statusOf(existing(ActionType.ACTIVATE_ADDON, "no-such-subscription", "UBAD5U"))).isEqualTo(419);
		assertThat(statusOf(existing(ActionType.ACTIVATE_ADDON, other.getSubscriptionId(), "SRVAD1"))).isEqualTo(430);
		// A cap of 14 backup users is below the 15 that UB10 with UBAD5U gives, so the order fails
		// with 500. The finally block restores 100 because the seeded cloud is shared with every
		// later test in the same context.
		cloud.setNoOfBackupUsersAllowed(14);
		try {
			assertThat(statusOf(existing(ActionType.ACTIVATE_ADDON, other.getSubscriptionId(), "UBAD5U"))).isEqualTo(500);
		} finally {
			cloud.setNoOfBackupUsersAllowed(100);
		}
		// isNullOrEmpty covers a pack that never took an add-on and may hold a null list.
		assertThat(basePack(other).getAddons()).isNullOrEmpty();
	}

	@Test
	void aServerAddonBehindTheLicenceCheckGetsItsOwnPolicy() throws Exception {
		OrderResponse activated = activate("UB10");

		serverAddon(activated);

		User customer = store.users.values().stream().filter(user -> user.getPolicyName() != null
				&& user.getPolicyName().equals(activated.getPolicyName())).findFirst().orElseThrow();
		// The regex removes everything up to the last hyphen, so a policy named x-abc gives
		// Server_Backup-abc.
		String serverPolicy = "Server_Backup-" + activated.getPolicyName().replaceAll(".*-", "");
		// The customer administers both policies, with the original one first.
		assertThat(customer.getBackupPoliciesAdmin()).containsExactly(activated.getPolicyName(), serverPolicy);
		assertThat(store.policies).containsKey(serverPolicy);
		assertThat(activeAddons(activated, "SRVAD1")).hasSize(1);
	}

	@Test
	void addonQuantityRisesAndFalls() {
		OrderResponse activated = activate("UB10");
		String addonSubscription = addon(activated, "UBAD5U").getSubscriptionId();

		// Quantity is a total, not an increment: "3" brings one copy to three, and "1" later drops
		// it back to one. A rise and a fall send different mail actions.
		assertThat(acknowledge(quantity(addonSubscription, "3")).getOrderStatus()).isNull();
		assertThat(activeAddons(activated, "UBAD5U")).hasSize(3);
		assertThat(lastMail().getAction()).isEqualTo("endpoint-add-on-plan");

		assertThat(acknowledge(quantity(addonSubscription, "1")).getOrderStatus()).isNull();
		assertThat(activeAddons(activated, "UBAD5U")).hasSize(1);
		assertThat(lastMail().getAction()).isEqualTo("endpoint-add-on-plan-decrease");
	}

	@Test
	void addonQuantityRejections() {
		OrderResponse activated = activate("UB10");
		String addonSubscription = addon(activated, "UBAD5U").getSubscriptionId();
		// Eleven added users plus the customer exceed the 10 that UB10 covers alone, which is why
		// quantity 0 is refused below.
		addUsers(activated, 11);

		assertThat(statusOf(quantity(addonSubscription, "1"))).isEqualTo(424);
		assertThat(statusOf(quantity(addonSubscription, "4"))).isEqualTo(426);
		assertThat(statusOf(quantity(addonSubscription, null))).isEqualTo(403);
		assertThat(statusOf(quantity(addonSubscription, "0"))).isEqualTo(427);
		// None of the refused orders changed the single active copy.
		assertThat(activeAddons(activated, "UBAD5U")).hasSize(1);
	}

	@Test
	void addonQuantityCannotFallBelowTheSpaceInUse() {
		OrderRequest orderRequest = newCustomer(OrderConstants.EXECUTE, "UB10");
		// Only the email differs from the other activations. The test expects this account's
		// storage in use to exceed what the base plan alone allows, so quantity 0 is refused.
		orderRequest.setUserEmail("owner@bigdrive.example");
		OrderResponse activated = activate(orderRequest);
		String addonSubscription = addon(activated, "UBAD5U").getSubscriptionId();

		assertThat(statusOf(quantity(addonSubscription, "0"))).isEqualTo(428);
	}

	@Test
	void anUpgradeEndsTheOldPackAndCarriesOrReplacesItsAddons() throws Exception {
		OrderResponse activated = activate("UB10");
		String endpointSubscription = addon(activated, "UBAD5U").getSubscriptionId();
		serverAddon(activated);
		String serverSubscription = activeAddons(activated, "SRVAD1").get(0).getSubscriptionId();

		OrderResponse orderResponse = acknowledge(existing(ActionType.CHANGE_BASE_PLAN, activated.getSubscriptionId(), "UB25"));

		assertThat(orderResponse.getOrderStatus()).isNull();
		List<PackElement> packs = store.policies.get(activated.getPolicyName()).getPacks();
		// The old pack stays in the list, inactive along with its add-ons. The new pack is
		// appended and keeps the base subscription id.
		assertThat(packs).hasSize(2);
		assertThat(packs.get(0).isSubscriptionActive()).isFalse();
		assertThat(packs.get(0).getAddons()).noneMatch(PackElement::isSubscriptionActive);
		PackElement upgraded = packs.get(1);
		assertThat(upgraded.getSkuCode()).isEqualTo("UB25");
		assertThat(upgraded.getSubscriptionId()).isEqualTo(activated.getSubscriptionId());
		// The server add-on carries over with its subscription id. UBAD5U comes back as UBAD10U
		// under the same subscription id, and the add-ons are listed in that order.
		assertThat(upgraded.getAddons()).extracting(PackElement::getSkuCode, PackElement::getSubscriptionId)
				.containsExactly(tuple("SRVAD1", serverSubscription),
						tuple("UBAD10U", endpointSubscription));
		assertThat(upgraded.getAddons()).allMatch(PackElement::isSubscriptionActive);
		assertThat(lastMail().getAction()).isEqualTo("change-msp-base-plan");
	}

	@Test
	void anUpgradeReplacesAnAddonThatIsNotCarriedOver() {
		OrderResponse activated = activate("UB10");
		String endpointSubscription = addon(activated, "UBAD5U").getSubscriptionId();

		assertThat(acknowledge(existing(ActionType.CHANGE_BASE_PLAN, activated.getSubscriptionId(), "UB25"))
				.getOrderStatus()).isNull();
		// With no server add-on, the replaced add-on is the only one on the new pack.
		assertThat(basePack(activated).getAddons()).extracting(PackElement::getSkuCode, PackElement::getSubscriptionId)
				.containsExactly(tuple("UBAD10U", endpointSubscription));
	}

	@Test
	void aDowngradeIsCheckedAgainstUse() {
		OrderResponse activated = activate("UB25");
		// Ten added users plus the customer make eleven, one more than UB10 covers, so the first
		// downgrade is refused. Removing one user leaves ten, and the second downgrade goes
		// through.
		addUsers(activated, 10);

		assertThat(statusOf(existing(ActionType.CHANGE_BASE_PLAN, activated.getSubscriptionId(), "UB10"))).isEqualTo(427);
		store.users.remove(activated.getPolicyName() + "-user0");
		assertThat(acknowledge(existing(ActionType.CHANGE_BASE_PLAN, activated.getSubscriptionId(), "UB10"))
				.getOrderStatus()).isNull();
		assertThat(basePack(activated).getSkuCode()).isEqualTo("UB10");
	}

	@Test
	void basePlanChangeRejections() {
		OrderResponse activated = activate("UB10");

		// Changing to the current SKU, to the free plan or to an add-on SKU is refused, and so is
		// an unknown subscription.
		assertThat(statusOf(existing(ActionType.CHANGE_BASE_PLAN, activated.getSubscriptionId(), "UB10"))).isEqualTo(423);
		assertThat(statusOf(existing(ActionType.CHANGE_BASE_PLAN, activated.getSubscriptionId(), "FRM5U"))).isEqualTo(429);
		assertThat(statusOf(existing(ActionType.CHANGE_BASE_PLAN, activated.getSubscriptionId(), "UBAD5U"))).isEqualTo(438);
		assertThat(statusOf(existing(ActionType.CHANGE_BASE_PLAN, "no-such-subscription", "UB25"))).isEqualTo(418);
		// Setting the stored SKU to UB5 makes the change to UB25 refused with the same code as the
		// free plan. The edit touches only this test's own policy.
		store.policies.get(activated.getPolicyName()).getPacks().get(0).setSkuCode("UB5");
		assertThat(statusOf(existing(ActionType.CHANGE_BASE_PLAN, activated.getSubscriptionId(), "UB25"))).isEqualTo(429);
		assertThat(store.policies.get(activated.getPolicyName()).getPacks()).hasSize(1);
	}

	@Test
	void suspendThenResume() {
		OrderResponse activated = activate("UB10");
		// The timestamps taken around the order bound the expected end date, which is 30 days
		// after the moment the suspension ran.
		long before = System.currentTimeMillis();

		assertThat(acknowledge(existing(ActionType.SUSPEND, activated.getSubscriptionId(), null)).getOrderStatus()).isNull();

		assertThat(store.policies.get(activated.getPolicyName()).isActive()).isFalse();
		assertThat(basePack(activated).getSubscriptionEndDate()).isBetween(before + TimeUnit.DAYS.toMillis(30),
				System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
		assertThat(lastMail().getAction()).isEqualTo("suspend-plan");

		assertThat(acknowledge(existing(ActionType.RESUME, activated.getSubscriptionId(), null)).getOrderStatus()).isNull();

		assertThat(store.policies.get(activated.getPolicyName()).isActive()).isTrue();
		// Resume sets the end date back to zero and makes the policy active again.
		assertThat(basePack(activated).getSubscriptionEndDate()).isZero();
		assertThat(lastMail().getAction()).isEqualTo("resume-plan");
	}

	@Test
	void cancelEndsThePackRemovesTheUsersAndMailsTheCustomer() {
		OrderRequest orderRequest = newCustomer(OrderConstants.EXECUTE, "UB10");
		OrderResponse activated = activate(orderRequest);
		addon(activated, "UBAD5U");

		assertThat(acknowledge(existing(ActionType.CANCEL, activated.getSubscriptionId(), null)).getOrderStatus()).isNull();

		BackupPolicy policy = store.policies.get(activated.getPolicyName());
		assertThat(policy.isActive()).isFalse();
		assertThat(policy.getPacks().get(0).isSubscriptionActive()).isFalse();
		assertThat(policy.getPacks().get(0).getAddons()).noneMatch(PackElement::isSubscriptionActive);
		// The customer's user, keyed by email, is removed from the store.
		assertThat(store.users).doesNotContainKey(orderRequest.getUserEmail());
		assertThat(lastMail().getAction()).isEqualTo("cancel-plan");
		// The cancel mail names the customer's email as the account acted on.
		assertThat(lastMail().getActionOn()).isEqualTo(orderRequest.getUserEmail());
	}
}
