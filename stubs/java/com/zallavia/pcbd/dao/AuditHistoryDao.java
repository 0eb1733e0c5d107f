package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AuditHistory;

import org.springframework.stereotype.Repository;

/**
 * Stand-in for the maker's DAO of the same name (not in this repository), over MemoryStore.
 */
@Repository
public class AuditHistoryDao {

	private final MemoryStore store;

	public AuditHistoryDao(MemoryStore store) {
		this.store = store;
	}

	public void saveAudit(int cloudId, String cloudName, AuditHistory audit) {
		store.audits.add(store.copy(audit, AuditHistory.class));
	}
}
