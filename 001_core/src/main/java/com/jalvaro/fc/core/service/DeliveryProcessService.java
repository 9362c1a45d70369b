package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.entity.DeliveryDetails;
import com.jalvaro.fc.core.entity.Submission;

/** Hands a submission to its delivery process and returns the invocation id. */
public interface DeliveryProcessService {

  /**
   * The details' process name, when set, chooses the process; otherwise the configured one is
   * used.
   */
  String deliverSubmission(Submission submission, DeliveryDetails deliveryDetails);
}
