// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc.clientsdk;

import com.adobe.idp.dsc.InvocationRequest;

import java.util.Map;
import java.util.Properties;

/** Keeps the connection properties; no connection is made and the credentials are not checked. */
public class ServiceClientFactory {

  private final Properties properties;

  private ServiceClientFactory(Properties properties) {
    this.properties = properties;
  }

  public static ServiceClientFactory createInstance(Properties properties) {
    return new ServiceClientFactory(properties);
  }

  public InvocationRequest createInvocationRequest(String serviceName, String operationName,
      Map<String, Object> inputParameters, boolean synchronous) {
    return new InvocationRequest(serviceName, operationName, inputParameters, synchronous);
  }

  public ServiceClient getServiceClient() {
    return new ServiceClient();
  }
}
