/*
 * Declares a JAX-WS contract in which every operation takes a client key and may throw a checked
 * Exception. GetSubmissionKeysForDelivery returns a list of submission keys. GetSubmission and
 * GetAttachment each fetch the object for a single key. The two Set...DeliveryComplete operations
 * report a key together with a data hash.
 */
package com.jalvaro.fc.forms.api;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService
public interface FormsServerWebService {

  @WebMethod
  public Attachment GetAttachment(
      @WebParam(name = "clientKey") String clientKey, @WebParam(name = "attachmentKey") String attachmentKey)
          throws Exception;

  @WebMethod
  public List<String> GetSubmissionKeysForDelivery(
      @WebParam(name = "clientKey") String clientKey) throws Exception;

  @WebMethod
  public Submission GetSubmission(
      @WebParam(name = "clientKey") String clientKey, @WebParam(name = "submissionKey") String submissionKey)
          throws Exception;

  /**
   * dataHash is a plain string, and this interface fixes no hash algorithm or encoding for it.
   */
  @WebMethod
  public void SetAttachmentDeliveryComplete(
      @WebParam(name = "clientKey") String clientKey, @WebParam(name = "attachmentKey") String attachmentKey,
      @WebParam(name = "dataHash") String dataHash) throws Exception;

  @WebMethod
  public void SetSubmissionDeliveryComplete(
      @WebParam(name = "clientKey") String clientKey, @WebParam(name = "submissionKey") String submissionKey,
      @WebParam(name = "dataHash") String dataHash) throws Exception;

  /**
   * processingStatus is free text here, since the contract lists no allowed values.
   */
  @WebMethod
  public void UpdateProcessingStatus(
      @WebParam(name = "clientKey") String clientKey, @WebParam(name = "submissionKey") String submissionKey,
      @WebParam(name = "processingStatus") String processingStatus) throws Exception;

}
