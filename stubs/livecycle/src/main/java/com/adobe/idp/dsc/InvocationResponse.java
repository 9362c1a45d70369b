// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc;

import java.util.Map;
import java.util.UUID;

/** The outputs of one invocation, with a new id for every invocation. */
public class InvocationResponse {

  private final String invocationId = UUID.randomUUID().toString();
  private final Map<String, Object> outputParameters;

  public InvocationResponse(Map<String, Object> outputParameters) {
    this.outputParameters = outputParameters;
  }

  public Object getOutputParameter(String name) {
    return outputParameters.get(name);
  }

  public Map<String, Object> getOutputParameters() {
    return outputParameters;
  }

  public String getInvocationId() {
    return invocationId;
  }
}
