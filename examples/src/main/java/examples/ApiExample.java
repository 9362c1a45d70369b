/*
 * Publishes a ClientSystem on the fixed port 8089 and builds a proxy for it from its own WSDL. It
 * then sends one submission with a single attachment and prints the key and hash of the
 * confirmation. The endpoint is stopped in a finally block, so the port is released even if the
 * call throws.
 */
package examples;

import com.jalvaro.fc.forms.api.Attachment;
import com.jalvaro.fc.forms.api.FormsClientWebService;
import com.jalvaro.fc.forms.api.Submission;
import com.jalvaro.fc.forms.api.SubmissionConfirmation;

import java.net.URL;
import java.util.ArrayList;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

/** The forms server submitting a form to a client system's FormsClientWebService over SOAP. */
public class ApiExample {

  /** A client system that confirms what it received. */
  @WebService(endpointInterface = "com.jalvaro.fc.forms.api.FormsClientWebService", serviceName = "FormsClient")
  public static class ClientSystem implements FormsClientWebService {
    public String CreateReceiptNumber(String clientCode, String submissionId, String formCode, String clientFormId, String formXml) {
      return clientCode + "-" + submissionId;
    }

    public String GetFormPrefillData(String clientCode, String formCode, String clientFormId, String userAccountId) {
      return "<form/>";
    }

    public void NotifyFormSubmission(String clientCode, String submissionKey) {
      System.out.println("Notified of " + submissionKey);
    }

    public SubmissionConfirmation SubmitForm(String clientCode, Submission submission) {
      System.out.println(clientCode + " received " + submission.getSubmissionKey() + " with "
          + submission.getAttachmentList().size() + " attachment(s)");
      SubmissionConfirmation confirmation = new SubmissionConfirmation();
      confirmation.setSubmissionKey(submission.getSubmissionKey());
      // The hash is String.hashCode of the form bytes decoded with the platform default charset.
      // It differs from the Arrays.hashCode hash used in FormsWebServicesTest, so the two are not
      // comparable.
      confirmation.setSubmissionHash(Integer.toHexString(new String(submission.getFormDataBytes()).hashCode()));
      // No attachment confirmations are set, so only the key and hash reach the caller.
      return confirmation;
    }
  }

  public static void main(String[] args) throws Exception {
    // Because the port is fixed, publish fails if another process already holds 8089.
    String address = "http://localhost:8089/FormsClient";
    Endpoint endpoint = Endpoint.publish(address, new ClientSystem());
    try {
      // The caller's side: a proxy for the contract, then one call.
      FormsClientWebService client = Service.create(new URL(address + "?wsdl"),
          new QName("http://examples/", "FormsClient")).getPort(FormsClientWebService.class);

      Submission submission = new Submission();
      submission.setSubmissionKey("SUB-1001");
      submission.setFormDataBytes("<permit><name>Jane Sample</name></permit>".getBytes("UTF-8"));
      Attachment attachment = new Attachment();
      attachment.setAttachmentKey("ATT-1");
      attachment.setFileName("plan.txt");
      attachment.setFileDataBytes("site plan".getBytes("UTF-8"));
      // SubmitForm reads getAttachmentList().size(), so the list is set before the attachment is
      // added.
      submission.setAttachmentList(new ArrayList<Attachment>());
      submission.getAttachmentList().add(attachment);

      SubmissionConfirmation confirmation = client.SubmitForm("CITY", submission);
      System.out.println("Confirmed " + confirmation.getSubmissionKey() + ", hash " + confirmation.getSubmissionHash());
    } finally {
      // Runs even when the SOAP call fails, so the endpoint does not keep the port open.
      endpoint.stop();
    }
  }
}
