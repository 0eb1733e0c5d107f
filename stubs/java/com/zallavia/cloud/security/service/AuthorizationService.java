package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.dao.MemoryStore;
import com.zallavia.pcbd.domain.User;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the maker's token check (not in this repository): 0 for the current token of the
 * module's account on the backup server stand-in, 5 for a blank token, 1 for any other.
 */
@Service
public class AuthorizationService {

	private final MemoryStore store;

	public AuthorizationService(MemoryStore store) {
		this.store = store;
	}

	public int validateToken(int cloudId, String cloudName, String token, User user, String userName) {
		if (StringUtils.isBlank(token)) {
			return 5;
		}
		return token.equals(store.seed.serverAccount.token) ? 0 : 1;
	}
}
