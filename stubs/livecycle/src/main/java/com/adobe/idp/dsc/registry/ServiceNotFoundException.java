// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc.registry;

import com.adobe.idp.dsc.DSCException;

public class ServiceNotFoundException extends DSCException {

  public ServiceNotFoundException(String message) {
    super(message);
  }
}
