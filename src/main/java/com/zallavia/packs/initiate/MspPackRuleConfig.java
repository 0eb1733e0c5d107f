/*
 * Spring configuration that builds the MspPackRules bean once, at context startup, from the
 * classpath resource mspPackRules.json.
 */
package com.zallavia.packs.initiate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.packs.element.MspPackRules;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;

@Configuration
public class MspPackRuleConfig {
	
    @Bean
    public MspPackRules mspPackRules() throws Exception {
        Resource resource = new ClassPathResource("mspPackRules.json");
        // A missing file yields an empty MspPackRules with a null name and base list, not a
        // startup failure.
        if(resource.exists()) {
        	byte[] jsonData = FileCopyUtils.copyToByteArray(resource.getInputStream());
        	ObjectMapper objectMapper = new ObjectMapper();
               // Malformed JSON or, by Jackson's default, any unknown key throws here, and the
               // bean is not created.
               return objectMapper.readValue(jsonData, MspPackRules.class);
        }else {
        	return new MspPackRules();
        	}
    }
}
