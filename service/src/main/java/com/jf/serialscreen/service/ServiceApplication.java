/*
 * Configures the Spring Boot service with auto-configuration plus three imported beans:
 * ProjectService; ProjectController, which receives ProjectService through its constructor; and
 * JFApplicationListener, which records the server port.
 */
package com.jf.serialscreen.service;

import com.jf.serialscreen.service.controller.ProjectController;
import com.jf.serialscreen.service.listener.JFApplicationListener;
import com.jf.serialscreen.service.service.ProjectService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The service's configuration; beans are imported explicitly, so no class path scanning runs.
 */
@Configuration(proxyBeanMethods = false)
@EnableAutoConfiguration
@Import({ ProjectService.class, ProjectController.class, JFApplicationListener.class })
public class ServiceApplication {

	// LoginTest starts this same class through SpringApplicationBuilder instead.
	public static void main(String[] args) {
		SpringApplication.run(ServiceApplication.class, args);
	}
}
