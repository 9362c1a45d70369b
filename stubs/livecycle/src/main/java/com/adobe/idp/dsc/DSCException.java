// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc;

public class DSCException extends Exception {

  public DSCException(String message) {
    super(message);
  }

  public DSCException(Throwable cause) {
    super(cause);
  }
}
