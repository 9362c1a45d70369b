// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.livecycle.formsservice.exception;

public class ProcessFormSubmissionException extends Exception {

  public ProcessFormSubmissionException(String message) {
    super(message);
  }
}
