package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.EtisalatUser;

import org.springframework.stereotype.Repository;

/**
 * Stand-in for the maker's DAO of the same name (not in this repository), over MemoryStore.
 */
@Repository
public class EtisalatUserDao {

	private final MemoryStore store;

	public EtisalatUserDao(MemoryStore store) {
		this.store = store;
	}

	public EtisalatUser getUserInfoByName(int cloudId, String userName) {
		return store.copies(store.seed.apiClients, EtisalatUser.class, client -> client.getUserName().equals(userName))
				.stream().findFirst().orElse(null);
	}
}
