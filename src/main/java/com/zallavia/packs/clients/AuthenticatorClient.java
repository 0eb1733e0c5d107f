/*
 * Validates a caller's token through the injected authorization service and turns the numeric
 * outcome into an HTTP status on the servlet response. performAuthorization returns true only when
 * validation yields 0, leaving the response untouched; every other outcome sets an error status
 * and returns false, so callers should stop handling the request on false.
 */
package com.zallavia.packs.clients;

import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthenticatorClient {

  private static Logger logger = LogManager.getLogger();

  @Autowired
  protected AuthorizationService authorizationService;

  public AuthorizationService getAuthorizationService() {
    return authorizationService;
  }

  public void setAuthorizationService(AuthorizationService authorizationService) {
    this.authorizationService = authorizationService;
  }

  public boolean performAuthorization(int cloudId, String cloudName, String token, User user,
      HttpServletResponse response, String userName) {

    logger.debug("process = authenticating the token for the AUTO_Pack_Manager");

    int status = authorizationService.validateToken(cloudId, cloudName, token, user, userName);

    // Codes 5, 1, 2, 3 and 4 become 400, 401, 421, 424 and 420 in turn; any unlisted code falls to
    // 401 and is logged.
    switch (status) {
      case 5:
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400
        return false;
      case 1:
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); // 401
        return false;
      case 2:
        response.setStatus(421);
        return false;
      case 0:
        return true;
      case 3:
        response.setStatus(424);
        return false;
      case 4:
        response.setStatus(420);
        return false;
      default:
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); // 401
        logger.debug("HTTP Authorization error");
        return false;
    }
  }

}
