/*
 * Single-method order step: execute returns nothing and may throw any exception.
 */
package com.zallavia.packs.service;

import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;

public interface BaseOrderHandler {

    void execute(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception;

}
