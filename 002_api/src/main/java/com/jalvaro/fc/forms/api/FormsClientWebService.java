/*
 * Declares a JAX-WS service contract of four operations, each taking a client code and able to
 * throw a checked Exception. SubmitForm takes a whole Submission and answers with a
 * SubmissionConfirmation, while the other operations work from string codes and ids.
 */
package com.jalvaro.fc.forms.api;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService
public interface FormsClientWebService {

  @WebMethod
  public String CreateReceiptNumber(
      @WebParam(name = "clientCode") String clientCode, @WebParam(name = "submissionId") String submissionId,
      @WebParam(name = "formCode") String formCode, @WebParam(name = "clientFormId") String clientFormId,
      @WebParam(name = "formXml") String formXml) throws Exception;

  @WebMethod
  public String GetFormPrefillData(
      @WebParam(name = "clientCode") String clientCode, @WebParam(name = "formCode") String formCode,
      @WebParam(name = "clientFormId") String clientFormId, @WebParam(name = "userAccountId") String userAccountId) throws Exception;

  /**
   * Returns nothing, so a caller learns of failure only through a thrown Exception.
   */
  @WebMethod
  public void NotifyFormSubmission(
      @WebParam(name = "clientCode") String clientCode, @WebParam(name = "submissionKey") String submissionKey) throws Exception;

  @WebMethod
  public SubmissionConfirmation SubmitForm(
      @WebParam(name = "clientCode") String clientCode, @WebParam(name = "submission") Submission submission) throws Exception;

}
