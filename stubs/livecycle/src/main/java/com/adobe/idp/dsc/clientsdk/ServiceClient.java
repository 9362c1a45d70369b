// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc.clientsdk;

import com.adobe.idp.dsc.DSCException;
import com.adobe.idp.dsc.InvocationRequest;
import com.adobe.idp.dsc.InvocationResponse;
import com.adobe.idp.dsc.registry.ServiceNotFoundException;

import java.util.Map;

import livecycle.standin.LiveCycleStandIn;

/** Runs the named service deployed on the in-process stand-in server. */
public class ServiceClient {

  public InvocationResponse invoke(InvocationRequest request) throws DSCException {
    LiveCycleStandIn.Service service = LiveCycleStandIn.lookup(request.getServiceName());
    if (service == null) {
      throw new ServiceNotFoundException("Service not found: " + request.getServiceName());
    }
    try {
      Map<String, Object> outputs =
          service.invoke(request.getOperationName(), request.getInputParameters());
      return new InvocationResponse(outputs);
    } catch (Exception e) {
      throw new DSCException(e);
    }
  }
}
