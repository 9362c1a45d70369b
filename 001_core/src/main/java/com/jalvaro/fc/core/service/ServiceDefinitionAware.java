package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.entity.ServiceDefinition;

/** A service configured by a service definition. */
public interface ServiceDefinitionAware {

  /**
   * Set before the service is used, as the delivery test does right after creating it.
   */
  void setServiceDefinition(ServiceDefinition serviceDefinition);

  ServiceDefinition getServiceDefinition();
}
