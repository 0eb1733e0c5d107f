package com.zallavia.pcbd.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.EtisalatUser;
import com.zallavia.pcbd.domain.Pack;
import com.zallavia.pcbd.domain.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's database (not in this repository): one in-memory store, seeded at start
 * from stub-store.json, shared by the DAO stand-ins, the licence, token and mail stand-ins and the
 * backup server stand-in. Reads hand back copies, as a database would, so only what is saved
 * persists.
 */
@Component
public class MemoryStore {

	/** The account this module signs in to the backup server with, and its current token. */
	public static class ServerAccount {
		public String userName;
		public String password;
		public String clientType;
		public String aesKey;
		public String token;
	}

	/** The shape of stub-store.json. */
	public static class Seed {
		public List<Cloud> clouds;
		public Map<String, List<CloudCustomisableDetails>> cloudCustomisableDetails;
		public List<Pack> packs;
		public List<EtisalatUser> apiClients;
		public List<User> users;
		public Map<String, Long> usedSpaceInKB;
		public ServerAccount serverAccount;
	}

	private final ObjectMapper objectMapper = new ObjectMapper();

	public final Seed seed;
	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final Map<String, BackupPolicy> policies = new ConcurrentHashMap<>();
	public final List<AuditHistory> audits = new CopyOnWriteArrayList<>();

	public MemoryStore() throws IOException {
		try (InputStream in = new ClassPathResource("stub-store.json").getInputStream()) {
			seed = objectMapper.readValue(in, Seed.class);
		}
		for (User user : seed.users) {
			users.put(user.getUserName(), user);
		}
	}

	/** A copy of the value, as a row read from a database would be. */
	public <T> T copy(T value, Class<T> type) {
		return value == null ? null : objectMapper.convertValue(value, type);
	}

	/** Copies of the values that match. */
	public <T> List<T> copies(Iterable<T> values, Class<T> type, Predicate<T> match) {
		List<T> found = new ArrayList<>();
		for (T value : values) {
			if (match.test(value)) {
				found.add(copy(value, type));
			}
		}
		return found;
	}

	public Cloud cloud(String cloudName) {
		return seed.clouds.stream().filter(cloud -> cloud.getCloudName().equals(cloudName)).findFirst()
				.map(cloud -> copy(cloud, Cloud.class)).orElse(null);
	}
}
