/*
 * A user's email, key and login name, read straight from the persistent object.
 */
package com.jalvaro.fc.core.entity;

public class UserAccount extends BaseEntity {

  public String getEmail() {
    return (String) readProperty("email");
  }

  public String getUserKey() {
    return (String) readProperty("userKey");
  }

  public String getLoginName() {
    return (String) readProperty("loginName");
  }
}
