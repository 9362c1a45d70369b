/*
 * Connection settings for one document server: a name, login credentials, server type, endpoint
 * and transport. Each is a string read straight from the persistent object with no default, so an
 * unset value is null.
 */
package com.jalvaro.fc.core.entity;

/** How to reach and log in to a document server. */
public class ServiceConnection extends BaseEntity {

  public String getName() {
    return (String) readProperty("name");
  }

  public String getUsername() {
    return (String) readProperty("username");
  }

  public String getPassword() {
    return (String) readProperty("password");
  }

  public String getServerType() {
    return (String) readProperty("serverType");
  }

  public String getEndpointValue() {
    return (String) readProperty("endpointValue");
  }

  public String getTransport() {
    return (String) readProperty("transport");
  }
}
