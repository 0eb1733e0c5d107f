package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.function.Predicate;

import org.springframework.stereotype.Repository;

/**
 * Stand-in for the maker's DAO of the same name (not in this repository), over MemoryStore.
 * A user belongs to its policyName; a read-only admin administers its backupPoliciesAdmin.
 */
@Repository
public class UserDao {

	private final MemoryStore store;

	public UserDao(MemoryStore store) {
		this.store = store;
	}

	private List<User> find(Predicate<User> match) {
		return store.copies(store.users.values(), User.class, match);
	}

	public boolean checkIfEmailAlreadyExists(int cloudId, String emailId) {
		return getUserDetailsbyMail(cloudId, null, emailId) != null;
	}

	public User getUserDetailsbyMail(int cloudId, String cloudName, String emailId) {
		return find(user -> user.getEmailId() != null && user.getEmailId().equalsIgnoreCase(emailId)).stream()
				.findFirst().orElse(null);
	}

	public User getUserInfoByName(int cloudId, String userName) {
		return store.copy(store.users.get(userName), User.class);
	}

	public void updateUser(int cloudId, String cloudName, User user) {
		store.users.put(user.getUserName(), store.copy(user, User.class));
	}

	public List<User> getAllUsersWithoutPagination(int cloudId, String cloudName, List<String> policyNames) {
		return find(user -> policyNames.contains(user.getPolicyName()));
	}

	public List<User> getAllUsersByBackupPoliciesAdmin(int cloudId, List<String> backupPoliciesAdmin) {
		return find(user -> backupPoliciesAdmin.contains(user.getPolicyName()));
	}

	public List<User> getAllReadOnlyAdminsForPolicyName(int cloudId, List<String> policyNames) {
		return find(user -> user.isReadOnlyAdmin() && user.getBackupPoliciesAdmin().stream().anyMatch(policyNames::contains));
	}

	public List<User> getAllAdmins(int cloudId, String cloudName) {
		return find(User::isAdmin);
	}
}
