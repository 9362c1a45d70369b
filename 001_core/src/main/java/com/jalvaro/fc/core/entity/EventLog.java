/*
 * Level and message are plain properties. The submission is a to-one link, set without updating
 * the submission's reverse relationship.
 */
package com.jalvaro.fc.core.entity;

/** An event recorded against a submission. */
public class EventLog extends BaseEntity {

  public void setLevel(String level) {
    writeProperty("level", level);
  }

  public void setMessage(String message) {
    writeProperty("message", message);
  }

  public void setSubmission(Submission submission) {
    setToOneTarget("submission", submission, false);
  }
}
