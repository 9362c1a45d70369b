package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.entity.Submission;

public class SubmissionStatusService extends BaseService {

  /** Commits the status and receipt changes made on the submission. */
  public void updateStatus(Submission submission) {
    // Commits everything pending in the submission's context, not only its status.
    submission.getObjectContext().commitChanges();
  }
}
