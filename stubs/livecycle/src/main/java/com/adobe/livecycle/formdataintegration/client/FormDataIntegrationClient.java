// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.livecycle.formdataintegration.client;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.DSCException;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;

import java.util.HashMap;
import java.util.Map;

/** Calls the service deployed as "FormDataIntegration". */
public class FormDataIntegrationClient {

  private final ServiceClientFactory factory;

  public FormDataIntegrationClient(ServiceClientFactory factory) {
    this.factory = factory;
  }

  public Document importData(Document inPDFDoc, Document inDataDoc) throws DSCException {
    Map<String, Object> inputs = new HashMap<>();
    inputs.put("inPDFDoc", inPDFDoc);
    inputs.put("inDataDoc", inDataDoc);
    return invoke("importData", inputs);
  }

  public Document exportData(Document inPDFDoc) throws ExportFormDataException, DSCException {
    Map<String, Object> inputs = new HashMap<>();
    inputs.put("inPDFDoc", inPDFDoc);
    try {
      return invoke("exportData", inputs);
    } catch (DSCException e) {
      if (e.getCause() instanceof ExportFormDataException) {
        throw (ExportFormDataException) e.getCause();
      }
      throw e;
    }
  }

  private Document invoke(String operation, Map<String, Object> inputs) throws DSCException {
    return (Document) factory.getServiceClient()
        .invoke(factory.createInvocationRequest("FormDataIntegration", operation, inputs, true))
        .getOutputParameter("result");
  }
}
