package com.zallavia.bluvault.udc.controller;

import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the maker's base controller (not in this repository). The licence stand-in grants
 * nothing, so checkLicense refuses every answer.
 */
public abstract class BaseController {

	@Autowired
	protected AuthorizationService authorizationService;

	protected String decodeBase64UTFString(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	protected boolean checkLicense(CloudLicenseTo cloudLicense, HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		return false;
	}

	protected boolean performAuthorization(int cloudId, String cloudName, String token, HttpServletResponse response,
			String userName) {
		if (authorizationService.validateToken(cloudId, cloudName, token, new User(), userName) == 0) {
			return true;
		}
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}
}
