// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.livecycle.formdataintegration.client;

public class ExportFormDataException extends Exception {

  public ExportFormDataException(String message) {
    super(message);
  }
}
