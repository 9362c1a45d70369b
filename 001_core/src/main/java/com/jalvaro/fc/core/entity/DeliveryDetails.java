package com.jalvaro.fc.core.entity;

/** Where a client's submissions are delivered. */
public class DeliveryDetails extends BaseEntity {

  /**
   * Null means no process is named here, and delivery falls back to its configured process.
   */
  public String getDeliveryProcessName() {
    return (String) readProperty("deliveryProcessName");
  }
}
