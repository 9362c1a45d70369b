/*
 * A portal, read here only for its web context path.
 */
package com.jalvaro.fc.core.entity;

public class Portal extends BaseEntity {

  public String getContextPath() {
    return (String) readProperty("contextPath");
  }
}
