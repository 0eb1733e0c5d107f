/*
 * Covers base-plan orders for customers that do not exist yet, plus the email lookup and the pack
 * listing. Each order comes from newCustomer with a unique email and goes through
 * acknowledgeOrder. The test then checks the response, the policies, users, audits and mails in
 * the shared store, and the captured console output. Store sizes are read before each run and
 * compared after, because the store already holds other tests' data.
 */
package com.zallavia.packs;

import com.zallavia.packs.constants.ActionType;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.constants.PackType;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.service.PackManagementService;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class NewCustomerOrderTest extends PacksTestBase {

	@Autowired
	private PackManagementService packManagementService;

	@Test
	void validateOnlyEchoesTheCustomerAndWritesNothing(CapturedOutput output) {
		// Equal sizes afterwards show that the validate orders stored nothing.
		int policies = store.policies.size();
		int users = store.users.size();
		// An empty action and an unrecognised one are both handled as VALIDATE, and the request's
		// action field is overwritten to say so.
		for (String action : new String[] { OrderConstants.VALIDATE, "", "purchase" }) {
			OrderRequest orderRequest = newCustomer(action, "UB10");

			OrderResponse orderResponse = acknowledge(orderRequest);

			assertThat(orderResponse.getOrderStatus()).isNull();
			assertThat(orderResponse.getCustomerName()).isEqualTo("Analytical Ltd");
			assertThat(orderRequest.getAction()).isEqualTo(OrderConstants.VALIDATE);
		}
		assertThat(store.policies).hasSize(policies);
		assertThat(store.users).hasSize(users);
		assertThat(output).doesNotContain("backup server stand-in");
	}

	@Test
	void emailLookupAnswersRegisteredOrNot() {
		// The lookup needs only the email. Unlike the other actions, success also sets a status
		// (200 and Success), while an unknown address gets 416.
		OrderRequest registered = order(OrderConstants.EXECUTE, ActionType.IS_EMAIL_REGISTERED);
		registered.setUserEmail("admin@msp.example");
		OrderRequest unknown = order(OrderConstants.EXECUTE, ActionType.IS_EMAIL_REGISTERED);
		unknown.setUserEmail("nobody@msp.example");

		OrderResponse found = acknowledge(registered);

		assertThat(found.getOrderStatus().getStatusCode()).isEqualTo(200);
		assertThat(found.getOrderStatus().getStatusMessage()).isEqualTo("Success");
		assertThat(statusOf(unknown)).isEqualTo(416);
	}

	@Test
	void paidBasePlanCreatesPolicyUserPackAuditAndWelcomeMail(CapturedOutput output) {
		OrderRequest orderRequest = newCustomer(OrderConstants.EXECUTE, "UB10");
		// The audit count is taken first, so the entry at that index is the one this order
		// created.
		int audits = store.audits.size();

		OrderResponse orderResponse = activate(orderRequest);

		String policyName = orderResponse.getPolicyName();
		// The regex drops everything up to the @ and the .example suffix, so a domain c123.example
		// gives the prefix c123-.
		assertThat(policyName).startsWith(orderRequest.getUserEmail().replaceAll(".*@|\\.example", "") + "-");
		assertThat(orderResponse.getSkuCode()).isEqualTo("UB10");
		assertThat(orderResponse.getCustomerName()).isEqualTo("Analytical Ltd");
		assertThat(orderResponse.getOwner()).isEqualTo(orderRequest.getUserEmail());
		// The logged policy JSON for a paid plan lists ALL as its folder path; the free plan test
		// expects the home folder instead.
		assertThat(output).contains("\"backupFolderPaths\":[\"ALL\"]");

		BackupPolicy policy = store.policies.get(policyName);
		assertThat(policy.isActive()).isTrue();
		PackElement pack = policy.getPacks().get(0);
		assertThat(pack.getSkuCode()).isEqualTo("UB10");
		assertThat(pack.isSubscriptionActive()).isTrue();
		assertThat(pack.getSubscriptionId()).isEqualTo(orderResponse.getSubscriptionId());
		assertThat(pack.getSubscriptionEndDate()).isZero();

		User customer = store.users.get(orderRequest.getUserEmail());
		// The customer is created as a read-only admin of exactly the new policy.
		assertThat(customer.isReadOnlyAdmin()).isTrue();
		assertThat(customer.getBackupPoliciesAdmin()).containsExactly(policyName);
		assertThat(store.audits).hasSize(audits + 1);
		assertThat(store.audits.get(audits).getAction()).contains(orderResponse.getSubscriptionId(), "UB10");

		EmailProps mail = lastMail();
		assertThat(mail.getAction()).isEqualTo("create-paid-msp-customer");
		// The welcome mail carries a generated eight-character password.
		assertThat(mail.getPassword()).hasSize(8);
		assertThat(mail.getUserPool()).isEqualTo("10");
		assertThat(mail.getStoragePool()).isEqualTo("100.00 GB");
		assertThat(mail.getRecipents()).extracting(EmailRecipent::getEmail).containsExactly(orderRequest.getUserEmail());
		// The seeded user cloudadmin is among those notified, and formeradmin is not.
		assertThat(mail.getNotifyRecipents()).extracting(EmailRecipent::getUserName).contains("cloudadmin")
				.doesNotContain("formeradmin");
	}

	@Test
	void freeBasePlanEndsInTwelveMonthsAndMailsThePurgeDate(CapturedOutput output) {
		OrderResponse orderResponse = activate("FRM5U");

		assertThat(output).contains("\"backupFolderPaths\":[\"{user.home}\"]");
		PackElement pack = store.policies.get(orderResponse.getPolicyName()).getPacks().get(0);
		// The expected end date is built with calendar month arithmetic, twelve months after the
		// start, so the check is exact rather than an approximate 365 days.
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(pack.getSubscriptionStartDate());
		start.add(Calendar.MONTH, 12);
		assertThat(pack.getSubscriptionEndDate()).isEqualTo(start.getTimeInMillis());
		EmailProps mail = lastMail();
		assertThat(mail.getAction()).isEqualTo("create-free-msp-customer");
		assertThat(mail.getPurgeDataDate()).isNotBlank();
	}

	@Test
	void missingFieldsAndWrongSkusAreRejectedBeforeAnythingIsCreated() {
		int policies = store.policies.size();
		// Each change is applied to a fresh order and pairs by index with the code at the same
		// position in the array below, so the two lists must keep the same length and order.
		List<Consumer<OrderRequest>> blanks = List.of(o -> o.setUserFirstName(" "), o -> o.setUserLastName(null),
				o -> o.setUserPhoneNumber(""), o -> o.setUserEmail(null), o -> o.setCustomerName(""),
				o -> o.setSkuCode(null), o -> o.setSkuCode("NOSUCH"), o -> o.setSkuCode("UBAD5U"),
				o -> o.setActionType(null));
		// A first name of one space counts as missing, like null or empty. An unknown SKU and an
		// add-on SKU both give 421.
		int[] codes = { 405, 406, 408, 407, 401, 410, 421, 421, 409 };
		for (int i = 0; i < codes.length; i++) {
			OrderRequest orderRequest = newCustomer(OrderConstants.EXECUTE, "UB10");
			blanks.get(i).accept(orderRequest);

			assertThat(statusOf(orderRequest)).as("case %d", i).isEqualTo(codes[i]);
		}
		assertThat(store.policies).hasSize(policies);
	}

	@Test
	void aPackPastTheCloudCapsIsRejected() {
		Cloud cloud = store.seed.clouds.get(0);
		int users = store.users.size();
		// A cap of 9 backup users is below UB10's 10, so the order fails with 500 and leaves no
		// user behind. The finally block restores the shared cloud's cap.
		cloud.setNoOfBackupUsersAllowed(9);
		try {
			assertThat(statusOf(newCustomer(OrderConstants.EXECUTE, "UB10"))).isEqualTo(500);
		} finally {
			cloud.setNoOfBackupUsersAllowed(100);
		}
		assertThat(store.users).hasSize(users);
	}

	@Test
	void aSecondOrderWhileThePolicyHasAnActivePackIsRejected() {
		OrderRequest first = newCustomer(OrderConstants.EXECUTE, "UB10");
		OrderResponse activated = activate(first);
		OrderRequest second = newCustomer(OrderConstants.EXECUTE, "UB25");
		// Reusing the first email leads to the same policy, which already has an active pack.
		second.setUserEmail(first.getUserEmail());

		assertThat(statusOf(second)).isEqualTo(436);
		assertThat(store.policies.get(activated.getPolicyName()).getPacks()).hasSize(1);
	}

	@Test
	void packsAreListedByTypeAndActiveFlag() throws Exception {
		// The type and active flag are passed as text. BOTH returns the three base and three
		// add-on packs, and asking for inactive packs returns none.
		assertThat(packManagementService.getPacks(1, "msp", PackType.BASE.toString(), "true"))
				.extracting(PackElement::getSkuCode).containsExactly("FRM5U", "UB10", "UB25");
		assertThat(packManagementService.getPacks(1, "msp", PackType.ADDON.toString(), "true"))
				.extracting(PackElement::getSkuCode).containsExactly("UBAD5U", "UBAD10U", "SRVAD1");
		assertThat(packManagementService.getPacks(1, "msp", PackType.BOTH.toString(), "true")).hasSize(6);
		assertThat(packManagementService.getPacks(1, "msp", PackType.BOTH.toString(), "false")).isEmpty();
		assertThat(packManagementService.checkIfMspEnvironment("msp")).isFalse();
	}
}
