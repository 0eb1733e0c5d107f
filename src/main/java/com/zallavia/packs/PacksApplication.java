/*
 * Starts the Spring Boot application with component scanning over every package under
 * com.zallavia, and registers a Jackson JSON view under the bean name that the controllers return.
 */
package com.zallavia.packs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

@SpringBootApplication(scanBasePackages = "com.zallavia")
public class PacksApplication {

	public static void main(String[] args) {
		SpringApplication.run(PacksApplication.class, args);
	}

	/** The view the controllers name. */
	@Bean(name = "jsonview")
	public View jsonView() {
		// Spring builds this bean once, so every controller naming the view shares one instance
		// that writes its model out as JSON.
		return new MappingJackson2JsonView();
	}
}
