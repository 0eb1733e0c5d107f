/*
 * Acknowledges an order by running four handlers in a fixed order on the same request and
 * response: validation, new purchase, policy-pack and email.
 */
package com.zallavia.packs.service.impl;

import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.service.BaseOrderHandler;
import com.zallavia.packs.service.OrderService;

import org.springframework.stereotype.Component;

@Component
public class OrderServiceImpl implements OrderService{
	
	private BaseOrderHandler validationService;
	private BaseOrderHandler newPurchaseService;
	private BaseOrderHandler policyPackService;
	private BaseOrderHandler emailService;
	
	public OrderServiceImpl(ValidationService validationService,NewPurchaseService newPurchaseService,
			PolicyPackService policyPackService,	EmailService emailService) {
		this.validationService = validationService;
		this.newPurchaseService = newPurchaseService;
		this.policyPackService = policyPackService;
		this.emailService = emailService;
	}

	@Override
	public OrderResponse acknowledgeOrder(OrderRequest orderRequest,OrderResponse orderResponse) throws Exception {
		// The handlers run in sequence on a shared response, and an exception from any of them
		// stops the ones after it. The email handler catches its own exceptions, so it cannot fail
		// the order.
		validationService.execute(orderRequest,orderResponse);
		newPurchaseService.execute(orderRequest,orderResponse);
		policyPackService.execute(orderRequest,orderResponse);
		emailService.execute(orderRequest,orderResponse);
		return orderResponse;
	}
}
