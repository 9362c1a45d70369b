// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc.registry.service.client;

import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;

public class ServiceRegistryClient {

  private final ServiceClientFactory factory;

  public ServiceRegistryClient(ServiceClientFactory factory) {
    this.factory = factory;
  }
}
