package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Pack;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the maker's DAO of the same name (not in this repository), over MemoryStore.
 * packType BOTH matches either type; a blank packActive matches either state.
 */
@Repository
public class PacksDao {

	private final MemoryStore store;

	public PacksDao(MemoryStore store) {
		this.store = store;
	}

	public List<Pack> getPacks(int cloudId, String cloudName, String packType, String packActive) {
		return store.copies(store.seed.packs, Pack.class, pack -> matches(pack, packType, packActive));
	}

	public Pack getPack(int cloudId, String cloudName, String skuCode, String packActive, String packType) {
		return store.copies(store.seed.packs, Pack.class,
				pack -> pack.getSkuCode().equals(skuCode) && matches(pack, packType, packActive))
				.stream().findFirst().orElse(null);
	}

	private boolean matches(Pack pack, String packType, String packActive) {
		return ("BOTH".equals(packType) || pack.getPackType().equalsIgnoreCase(packType))
				&& (StringUtils.isBlank(packActive) || pack.isActive() == Boolean.parseBoolean(packActive));
	}
}
