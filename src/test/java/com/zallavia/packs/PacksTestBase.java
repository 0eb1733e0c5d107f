/*
 * Base for the order tests. It starts the full Spring Boot context on a random port, points the
 * paracloud.stub-port property at a free local port, and exposes the in-memory store and a spy on
 * the mail service. The helpers build requests the way the controller would and pass them straight
 * to OrderService.acknowledgeOrder. A rejection comes back as a status code rather than an
 * exception, so subclasses can place orders and check the results in a few lines.
 */
package com.zallavia.packs;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.packs.constants.ActionType;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderRequestMetaData;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.service.OrderService;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.pcbd.dao.MemoryStore;
import com.zallavia.pcbd.domain.Cloud;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.UUID;

import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

/**
 * The program's real context, with the backup server stand-in on a free port. Orders are made as
 * placeOrder makes them, and handed to OrderService just behind the licence check.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "logging.level.com.zallavia=INFO")
public abstract class PacksTestBase {

	/**
	 * Picked once when the class loads, before any context starts, so the property source can pass
	 * the same value to it.
	 */
	private static final int STUB_PORT = freePort();

	@DynamicPropertySource
	static void stubPort(DynamicPropertyRegistry registry) {
		registry.add("paracloud.stub-port", () -> STUB_PORT);
	}

	@Autowired
	protected OrderService orderService;

	@Autowired
	protected LicenseService licenseService;

	@Autowired
	protected MemoryStore store;

	/**
	 * The spy keeps the real mail service running while recording each sendMail call for lastMail.
	 */
	@MockitoSpyBean
	protected CloudMailService cloudMailService;

	private static int freePort() {
		// Binding port 0 lets the operating system pick a free port, which is read and then
		// released when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** An order as placeOrder makes it: cloud 1, a fresh metadata, the token. */
	protected OrderRequest order(String action, ActionType actionType) {
		OrderRequest orderRequest = new OrderRequest();
		orderRequest.setAction(action);
		orderRequest.setActionType(actionType);
		orderRequest.setReferenceNumber("REF-" + UUID.randomUUID());
		orderRequest.setCustomerId("CUST-1");
		// Scans the licensed clouds for id 1; if none matches, the cloud stays null, and if
		// several match, the last one is kept.
		for (Cloud cloud : licenseService.getClouds()) {
			if (cloud.getCloudId() == 1) {
				orderRequest.setCloud(cloud);
			}
		}
		orderRequest.setOrderRequestMetaData(new OrderRequestMetaData());
		orderRequest.setToken("token");
		return orderRequest;
	}

	/** A new customer's base plan order, for an email on a domain of its own. */
	protected OrderRequest newCustomer(String action, String skuCode) {
		OrderRequest orderRequest = order(action, ActionType.ACTIVATE_BASE_PLAN);
		orderRequest.setUserFirstName("Ada");
		orderRequest.setUserLastName("Lovelace");
		orderRequest.setUserPhoneNumber("+10000000");
		// The random hex domain gives each customer a domain of its own, so policy names built
		// from the domain do not clash between tests.
		orderRequest.setUserEmail("owner@c" + UUID.randomUUID().toString().replace("-", "") + ".example");
		orderRequest.setCustomerName("Analytical Ltd");
		orderRequest.setSkuCode(skuCode);
		return orderRequest;
	}

	/** The order's response; a rejection leaves its status there and throws. */
	protected OrderResponse acknowledge(OrderRequest orderRequest) {
		OrderResponse orderResponse = new OrderResponse();
		try {
			orderService.acknowledgeOrder(orderRequest, orderResponse);
		} catch (Exception e) {
			// An exception with a status set is a rejection and is swallowed; an exception without
			// a status fails the test.
			if (orderResponse.getOrderStatus() == null) {
				throw new AssertionError(e);
			}
		}
		return orderResponse;
	}

	protected int statusOf(OrderRequest orderRequest) {
		OrderResponse orderResponse = acknowledge(orderRequest);
		// 0 means no status was set, which for most actions means the order went through.
		return orderResponse.getOrderStatus() == null ? 0 : orderResponse.getOrderStatus().getStatusCode();
	}

	/** Activates a base plan for a new customer and gives the response. */
	protected OrderResponse activate(String skuCode) {
		return activate(newCustomer(OrderConstants.EXECUTE, skuCode));
	}

	protected OrderResponse activate(OrderRequest orderRequest) {
		OrderResponse orderResponse = acknowledge(orderRequest);
		// A successful activation sets a subscription id; without one, the status code is put in
		// the failure message.
		if (orderResponse.getSubscriptionId() == null) {
			throw new AssertionError("not activated: " + orderResponse.getOrderStatus().getStatusCode());
		}
		return orderResponse;
	}

	/** An order on an existing subscription. */
	protected OrderRequest existing(ActionType actionType, String subscriptionId, String skuCode) {
		OrderRequest orderRequest = order(OrderConstants.EXECUTE, actionType);
		orderRequest.setSubscriptionID(subscriptionId);
		orderRequest.setSkuCode(skuCode);
		return orderRequest;
	}

	protected EmailProps lastMail() {
		ArgumentCaptor<EmailProps> mail = ArgumentCaptor.forClass(EmailProps.class);
		// Fails if sendMail was never called. When it was called several times, getValue gives the
		// most recent mail.
		verify(cloudMailService, atLeastOnce()).sendMail(any(), mail.capture());
		return mail.getValue();
	}
}
