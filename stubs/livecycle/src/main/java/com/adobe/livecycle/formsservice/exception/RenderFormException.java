// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.livecycle.formsservice.exception;

public class RenderFormException extends Exception {

  public RenderFormException(String message) {
    super(message);
  }
}
