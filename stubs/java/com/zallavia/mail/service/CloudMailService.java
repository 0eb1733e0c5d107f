package com.zallavia.mail.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.pcbd.domain.Cloud;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the maker's mail service (not in this repository): it logs each mail, its action
 * (the template), recipients, notify recipients and every field set, and sends nothing.
 */
@Service
public class CloudMailService {

	private static final Logger logger = LogManager.getLogger();

	private final ObjectMapper objectMapper = new ObjectMapper();

	public void sendMail(Cloud cloud, EmailProps email) {
		try {
			logger.info("mail on cloud={}: {}", cloud.getCloudName(), objectMapper.writeValueAsString(email));
		} catch (JsonProcessingException e) {
			logger.error("mail could not be written", e);
		}
	}
}
