package com.jalvaro.fc.core.entity;

/** A named setting of this deployment. */
public class DeploymentProperty extends BaseEntity {

  /**
   * Stored as text; the DAO converts it to boolean or long on read.
   */
  public String getValue() {
    return (String) readProperty("value");
  }
}
