// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc;

public class RequiredParameterException extends DSCException {

  public RequiredParameterException(String message) {
    super(message);
  }
}
