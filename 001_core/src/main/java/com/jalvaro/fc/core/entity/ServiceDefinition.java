package com.jalvaro.fc.core.entity;

/** A configured service and the document server connection that it calls. */
public class ServiceDefinition extends BaseEntity {

  public String getServiceName() {
    return (String) readProperty("serviceName");
  }

  /**
   * Null when the definition has no connection stored.
   */
  public ServiceConnection getConnection() {
    return (ServiceConnection) readProperty("connection");
  }
}
