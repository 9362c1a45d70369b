// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.livecycle.formsservice.client;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.DSCException;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.livecycle.formsservice.exception.ProcessFormSubmissionException;

import java.util.HashMap;
import java.util.Map;

/** Calls the service deployed as "FormsService". */
public class FormsServiceClient {

  private final ServiceClientFactory factory;

  public FormsServiceClient(ServiceClientFactory factory) {
    this.factory = factory;
  }

  public FormsResult processFormSubmission(Document inPDFDoc, String environmentBuffer,
      String userAgent, RenderOptionsSpec renderOptionsSpec)
      throws ProcessFormSubmissionException, DSCException {
    Map<String, Object> inputs = new HashMap<>();
    inputs.put("inPDFDoc", inPDFDoc);
    inputs.put("environmentBuffer", environmentBuffer);
    inputs.put("userAgent", userAgent);
    inputs.put("renderOptionsSpec", renderOptionsSpec);
    try {
      return (FormsResult) factory.getServiceClient()
          .invoke(factory.createInvocationRequest("FormsService", "processFormSubmission", inputs, true))
          .getOutputParameter("result");
    } catch (DSCException e) {
      if (e.getCause() instanceof ProcessFormSubmissionException) {
        throw (ProcessFormSubmissionException) e.getCause();
      }
      throw e;
    }
  }
}
