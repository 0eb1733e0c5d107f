/*
 * acknowledgeOrder receives both the request and a response instance and returns an OrderResponse.
 */
package com.zallavia.packs.service;

import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;

public interface OrderService {

    OrderResponse acknowledgeOrder(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception;
	
}
