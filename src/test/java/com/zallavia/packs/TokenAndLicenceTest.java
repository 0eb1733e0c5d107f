/*
 * Calls the HTTP endpoints through TestRestTemplate. It covers token generation and discard with
 * Username and Password headers, then an order and a pack listing that the licence check refuses.
 * Token validity is checked by calling AuthenticatorClient.performAuthorization directly for cloud
 * 1.
 */
package com.zallavia.packs;

import com.zallavia.packs.clients.AuthenticatorClient;
import com.zallavia.pcbd.domain.User;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;

/** The endpoints over HTTP, as a client calls them. */
class TokenAndLicenceTest extends PacksTestBase {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private AuthenticatorClient authenticatorClient;

	private HttpEntity<String> credentials(String username, String password) {
		HttpHeaders headers = new HttpHeaders();
		headers.add("Username", username);
		// A null password leaves the header out entirely, which tests a request that has none.
		if (password != null) {
			headers.add("Password", password);
		}
		return new HttpEntity<>(headers);
	}

	private ResponseEntity<Map> generate(String username, String password) {
		return rest.exchange("/api/v1/generatetoken", HttpMethod.GET, credentials(username, password), Map.class);
	}

	private boolean authorized(String token) {
		// The user and response objects only satisfy the call's parameters; only the returned flag
		// is checked.
		return authenticatorClient.performAuthorization(1, "msp", token, new User(), new MockHttpServletResponse(), null);
	}

	@Test
	void generateTokenAnswersTheSeededAccountOnly() {
		ResponseEntity<Map> generated = generate("msp-api", "msp-api-secret");

		assertThat(generated.getStatusCode().value()).isEqualTo(202);
		assertThat(authorized((String) generated.getBody().get("token"))).isTrue();
		// A wrong password and a missing Password header both get 400 with the same error text.
		for (ResponseEntity<Map> refused : new ResponseEntity[] { generate("msp-api", "wrong"), generate("msp-api", null) }) {
			assertThat(refused.getStatusCode().value()).isEqualTo(400);
			assertThat(refused.getBody()).containsEntry("error", "Bad username / password combination");
		}
	}

	@Test
	void discardTokenRetiresTheTokenAndRefusesAnUnknownUser() {
		String token = (String) generate("msp-api", "msp-api-secret").getBody().get("token");

		ResponseEntity<Map> discarded = rest.exchange("/api/v1/discard/token", HttpMethod.DELETE,
				credentials("msp-api", "msp-api-secret"), Map.class);

		assertThat(discarded.getStatusCode().value()).isEqualTo(200);
		assertThat(discarded.getBody()).containsEntry("message", "Successfully discarded the API Key");
		// After the discard, the token generated earlier no longer authorizes.
		assertThat(authorized(token)).isFalse();
		// An unknown username is refused with status 604.
		assertThat(rest.exchange("/api/v1/discard/token", HttpMethod.DELETE, credentials("nobody", "x"), Map.class)
				.getStatusCode().value()).isEqualTo(604);
	}

	@Test
	void ordersAreRefusedByTheLicenceCheck() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The token goes in the api-Key header, and the body carries only action, actionType and
		// skuCode.
		headers.add("api-Key", (String) generate("msp-api", "msp-api-secret").getBody().get("token"));

		ResponseEntity<Map> placed = rest.exchange("/cloud/msp/v1/msp/orders", HttpMethod.POST,
				new HttpEntity<>("{\"action\":\"execute\",\"actionType\":\"ACTIVATE_BASE_PLAN\",\"skuCode\":\"UB10\"}", headers), Map.class);

		// The refusal arrives as HTTP 200, with the 500 status inside the JSON orderStatus.
		assertThat(placed.getStatusCode().value()).isEqualTo(200);
		assertThat(placed.getBody().get("orderStatus")).isEqualTo(Map.of("statusCode", 500, "statusMessage", "Internal Server Error"));
	}

	@Test
	void packListingIsRefusedByTheLicenceCheck() {
		HttpHeaders headers = new HttpHeaders();
		headers.add("packType", "base");
		headers.add("packActive", "true");

		// A listing sent without any credential header is refused with HTTP 400.
		assertThat(rest.exchange("/versions/1/clouds/msp/pack/load/packs", HttpMethod.GET, new HttpEntity<>(headers),
				String.class).getStatusCode().value()).isEqualTo(400);
	}
}
