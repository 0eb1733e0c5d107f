package com.zallavia.paracloud.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallavia.pcbd.dao.MemoryStore;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the backup server's REST API (the maker's server, not in this repository): an HTTP
 * server on localhost, on the port of the paracloud.stub-port setting, started with the program and
 * sharing MemoryStore. It serves the four calls this module makes and logs each request with its
 * body.
 */
@Component
public class BackupServerStub {

	private static final Logger logger = LogManager.getLogger();

	private final MemoryStore store;
	private final int port;
	private final ObjectMapper objectMapper = new ObjectMapper();
	private HttpServer server;

	public BackupServerStub(MemoryStore store, @Value("${paracloud.stub-port}") int port) {
		this.store = store;
		this.port = port;
	}

	@PostConstruct
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/paracloud/", this::serve);
		server.start();
	}

	@PreDestroy
	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		logger.info("backup server stand-in: {} {} body={}", exchange.getRequestMethod(), path,
				new String(body, StandardCharsets.UTF_8));
		int status = 404;
		try {
			if (path.endsWith("/backupPolicy/save")) {
				BackupPolicy policy = new BackupPolicy();
				policy.setPolicyName(objectMapper.readTree(body).path("policygroupName").asText());
				policy.setActive(true);
				store.policies.put(policy.getPolicyName(), policy);
				status = 200;
			} else if (path.endsWith("/user/AUTO_Pack_Manager/")) {
				User user = createUser(body);
				store.users.put(user.getUserName(), user);
				status = 201;
			} else if (path.endsWith("/users/delete/")) {
				List<?> userNames = objectMapper.readValue(body, List.class);
				store.users.keySet().removeAll(userNames);
				status = 200;
			} else if (path.endsWith("/authenthicate")) {
				status = authenticate(exchange);
			}
		} catch (Exception e) {
			logger.error("backup server stand-in failed on {}", path, e);
			status = 500;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private User createUser(byte[] body) throws Exception {
		Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body)).getDocumentElement();
		User user = new User();
		user.setUserName(text(xml, "user-name"));
		user.setDisplayName(text(xml, "display-name"));
		user.setEmailId(text(xml, "email-id"));
		user.setPolicyName(text(xml, "policy-name"));
		user.setAdmin(Boolean.parseBoolean(text(xml, "is-admin")));
		user.setReadOnlyAdmin(Boolean.parseBoolean(text(xml, "is-readonly-admin")));
		user.setPasswdHash(text(xml, "password-hash"));
		user.setActive(true);
		NodeList policies = xml.getElementsByTagName("backupPolicyAdmin");
		for (int i = 0; i < policies.getLength(); i++) {
			user.getBackupPoliciesAdmin().add(policies.item(i).getTextContent().trim());
		}
		return user;
	}

	private static String text(Element xml, String tag) {
		NodeList nodes = xml.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/** The module's own account gets 202 and a new token, which replaces its earlier one. */
	private int authenticate(HttpExchange exchange) {
		MemoryStore.ServerAccount account = store.seed.serverAccount;
		String userName = exchange.getRequestHeaders().getFirst("userName");
		String password = exchange.getRequestHeaders().getFirst("password");
		String clientType = exchange.getRequestHeaders().getFirst("clientType");
		if (!account.userName.equals(userName) || !account.clientType.equals(clientType)
				|| !account.password.equals(aesDecrypt(password, account.aesKey))) {
			return 403;
		}
		account.token = UUID.randomUUID().toString();
		exchange.getResponseHeaders().add("token", account.token);
		return 202;
	}

	/**
	 * Reverses the module's aesEncrypt: the IV comes first, the key is the MD5 of the key string. A
	 * password that does not decrypt gives null.
	 */
	private static String aesDecrypt(String encrypted, String keyString) {
		try {
			byte[] composed = Base64.getDecoder().decode(encrypted);
			byte[] keyBytes = MessageDigest.getInstance("MD5").digest(keyString.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
					new IvParameterSpec(Arrays.copyOfRange(composed, 0, 16)));
			return new String(cipher.doFinal(composed, 16, composed.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
