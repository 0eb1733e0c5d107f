package com.zallavia.bluvault.udc.service;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the maker's user management service (not in this repository): only injected, never
 * called.
 */
@Service
public class UserManagementService {
}
