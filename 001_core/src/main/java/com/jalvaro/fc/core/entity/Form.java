/*
 * A form by name, linked to the client that owns it and its portal.
 */
package com.jalvaro.fc.core.entity;

public class Form extends BaseEntity {

  public String getFormName() {
    return (String) readProperty("formName");
  }

  public Client getClient() {
    return (Client) readProperty("client");
  }

  public Portal getPortal() {
    return (Portal) readProperty("portal");
  }
}
