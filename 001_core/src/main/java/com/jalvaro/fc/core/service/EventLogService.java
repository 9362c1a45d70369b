/*
 * Records a warning both in the application log and as an EventLog row tied to the submission.
 */
package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.entity.EventLog;
import com.jalvaro.fc.core.entity.Submission;

import org.apache.cayenne.ObjectContext;

public class EventLogService extends BaseService {

  /** Stores a warning against the submission, and logs it. */
  public void logWarnEvent(String message, Submission submission) {
    getLogger().warn(message);
    // The event is made in the submission's own context, and the commit also saves any other
    // pending changes in that context.
    ObjectContext context = submission.getObjectContext();
    EventLog event = context.newObject(EventLog.class);
    event.setLevel("WARN");
    event.setMessage(message);
    event.setSubmission(submission);
    context.commitChanges();
  }
}
