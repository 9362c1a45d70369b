/*
 * Each call returns a new service instance, and nothing is cached or shared between callers.
 */
package com.jalvaro.fc.core.service;

public class ServiceFactory {

  public static SubmissionStatusService getSubmissionStatusService() {
    return new SubmissionStatusService();
  }

  public static ReceiptDataService getReceiptDataService() {
    return new ReceiptDataService();
  }

  public static EventLogService getEventLogService() {
    return new EventLogService();
  }
}
