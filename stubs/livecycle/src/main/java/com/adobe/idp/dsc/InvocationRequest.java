// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc;

import java.util.Map;

/** A service name, an operation and its inputs; the stand-in runs every request at once. */
public class InvocationRequest {

  private final String serviceName;
  private final String operationName;
  private final Map<String, Object> inputParameters;

  public InvocationRequest(String serviceName, String operationName,
      Map<String, Object> inputParameters, boolean synchronous) {
    this.serviceName = serviceName;
    this.operationName = operationName;
    this.inputParameters = inputParameters;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getOperationName() {
    return operationName;
  }

  public Map<String, Object> getInputParameters() {
    return inputParameters;
  }
}
