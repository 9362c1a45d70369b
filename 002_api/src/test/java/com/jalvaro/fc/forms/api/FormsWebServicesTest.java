/*
 * Two in-process SOAP endpoints share the static field received. ClientSystem.SubmitForm stores
 * the submission it deserialized there, and every FormsServer method that reads anything answers
 * from that field. The test must therefore call SubmitForm before any server call: GetAttachment
 * and GetSubmissionKeysForDelivery would dereference null, and GetSubmission would return null.
 * publish runs once before the test and binds each endpoint to a free port. stop unpublishes them
 * afterwards. The hash checks work because the client hashes the bytes it received and the test
 * recomputes the hash over the bytes it sent, so a match shows the bytes survived the round trip.
 */
package com.jalvaro.fc.forms.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishes both contracts on loopback and calls them through JAX-WS proxies: a client system
 * takes a submission, and the forms server hands it back by key.
 */
public class FormsWebServicesTest {

  /**
   * JAX-WS derives a service's target namespace from the package of the implementing class,
   * com.jalvaro.fc.forms.api, reversed into this URL. proxy must use the same namespace in its
   * QName, or Service.create cannot find the service in the WSDL.
   */
  private static final String NS = "http://api.forms.fc.jalvaro.com/";
  /**
   * Holds the copy that the endpoint deserialized, not the object the test built. It is static
   * because the two endpoints are separate instances and FormsServer has no other way to reach it.
   */
  private static Submission received;
  /**
   * Kept so that stop can unpublish each endpoint and release its port.
   */
  private static final List<Endpoint> endpoints = new ArrayList<Endpoint>();
  private static FormsClientWebService client;
  private static FormsServerWebService server;

  /**
   * serviceName "Client" must equal the name passed to proxy, because that name becomes the local
   * part of the QName used to look up the service in the WSDL.
   */
  @WebService(endpointInterface = "com.jalvaro.fc.forms.api.FormsClientWebService", serviceName = "Client")
  public static class ClientSystem implements FormsClientWebService {
    public String CreateReceiptNumber(String clientCode, String submissionId, String formCode, String clientFormId, String formXml) {
      // For example, client code "C1" and submission id "42" give "C1-42".
      return clientCode + "-" + submissionId;
    }

    public String GetFormPrefillData(String clientCode, String formCode, String clientFormId, String userAccountId) {
      return "<form/>";
    }

    public void NotifyFormSubmission(String clientCode, String submissionKey) {
    }

    public SubmissionConfirmation SubmitForm(String clientCode, Submission submission) {
      received = submission;
      SubmissionConfirmation confirmation = new SubmissionConfirmation();
      confirmation.setSubmissionKey(submission.getSubmissionKey());
      // Arrays.hashCode depends only on the byte contents, so equal bytes give the same hex string
      // on both sides of the wire.
      confirmation.setSubmissionHash(Integer.toHexString(Arrays.hashCode(submission.getFormDataBytes())));
      List<AttachmentConfirmation> list = new ArrayList<AttachmentConfirmation>();
      // Confirmations follow the order of the attachment list, which is why the test can expect
      // "A2" at index 1.
      for (Attachment attachment : submission.getAttachmentList()) {
        AttachmentConfirmation ac = new AttachmentConfirmation();
        ac.setAttachmentKey(attachment.getAttachmentKey());
        ac.setAttachmentHash(Integer.toHexString(Arrays.hashCode(attachment.getFileDataBytes())));
        list.add(ac);
      }
      confirmation.setAttachmentConfirmationList(list);
      return confirmation;
    }
  }

  /**
   * Ignores clientKey and the submission keys: every answer comes from the last submission stored
   * in received.
   */
  @WebService(endpointInterface = "com.jalvaro.fc.forms.api.FormsServerWebService", serviceName = "Server")
  public static class FormsServer implements FormsServerWebService {
    public Attachment GetAttachment(String clientKey, String attachmentKey) {
      // Finds the attachment at the position its key has in attachmentKeys, so the two lists must
      // be in the same order. For example, "A2" gives index 1. An unknown key gives -1, and
      // get(-1) throws IndexOutOfBoundsException.
      return received.getAttachmentList().get(received.getAttachmentKeys().indexOf(attachmentKey));
    }

    public List<String> GetSubmissionKeysForDelivery(String clientKey) {
      return Arrays.asList(received.getSubmissionKey());
    }

    public Submission GetSubmission(String clientKey, String submissionKey) {
      return received;
    }

    public void SetAttachmentDeliveryComplete(String clientKey, String attachmentKey, String dataHash) {
    }

    public void SetSubmissionDeliveryComplete(String clientKey, String submissionKey, String dataHash) {
    }

    public void UpdateProcessingStatus(String clientKey, String submissionKey, String processingStatus) {
    }
  }

  @BeforeClass
  public static void publish() throws Exception {
    client = proxy(new ClientSystem(), "Client", FormsClientWebService.class);
    server = proxy(new FormsServer(), "Server", FormsServerWebService.class);
  }

  /**
   * Binds a ServerSocket to port 0 so the system picks a free port. The socket is closed before
   * Endpoint.publish so that publish can bind that port itself.
   */
  private static <T> T proxy(Object implementor, String name, Class<T> type) throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String address = "http://localhost:" + port + "/" + name;
    endpoints.add(Endpoint.publish(address, implementor));
    // The WSDL is fetched from the endpoint that was just published, so publish must come before
    // this line.
    return Service.create(new URL(address + "?wsdl"), new QName(NS, name)).getPort(type);
  }

  @AfterClass
  public static void stop() {
    for (Endpoint endpoint : endpoints) {
      endpoint.stop();
    }
  }

  @Test
  public void submissionAndConfirmationCrossTheWire() throws Exception {
    Submission submission = new Submission();
    submission.setSubmissionKey("SUB-1");
    submission.setSubmissionId(42);
    submission.setFormCode("F1");
    submission.setFormDataBytes("<form><a>1</a></form>".getBytes("UTF-8"));
    submission.setPdfReceiptBytes(new byte[] { 37, 80, 68, 70 });
    submission.setAttachmentKeys(new ArrayList<String>(Arrays.asList("A1", "A2")));
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    for (String key : submission.getAttachmentKeys()) {
      Attachment attachment = new Attachment();
      attachment.setAttachmentKey(key);
      attachment.setFileName(key + ".txt");
      attachment.setFileDataBytes(key.getBytes("UTF-8"));
      attachments.add(attachment);
    }
    submission.setAttachmentList(attachments);

    // This call must come first, because it fills received, which every later server call reads.
    SubmissionConfirmation confirmation = client.SubmitForm("C1", submission);
    assertEquals("SUB-1", confirmation.getSubmissionKey());
    // The expected hash is recomputed here from the bytes the test sent.
    assertEquals(Integer.toHexString(Arrays.hashCode(submission.getFormDataBytes())), confirmation.getSubmissionHash());
    assertEquals(2, confirmation.getAttachmentConfirmationList().size());
    assertEquals("A2", confirmation.getAttachmentConfirmationList().get(1).getAttachmentKey());
    assertEquals(Integer.toHexString(Arrays.hashCode("A2".getBytes("UTF-8"))),
        confirmation.getAttachmentConfirmationList().get(1).getAttachmentHash());

    // This works only because SubmitForm above stored the submission keyed "SUB-1".
    assertEquals(Arrays.asList("SUB-1"), server.GetSubmissionKeysForDelivery("C1"));
    Submission back = server.GetSubmission("C1", "SUB-1");
    assertEquals(42, back.getSubmissionId());
    assertEquals("F1", back.getFormCode());
    // back is a newly deserialized object, so the arrays are compared by content, not by
    // reference.
    assertArrayEquals(submission.getFormDataBytes(), back.getFormDataBytes());
    assertArrayEquals(submission.getPdfReceiptBytes(), back.getPdfReceiptBytes());
    assertEquals(submission.getAttachmentKeys(), back.getAttachmentKeys());
    assertEquals("A1.txt", back.getAttachmentList().get(0).getFileName());
    // "A2" sits at index 1 of attachmentKeys, so the second attachment comes back.
    Attachment a2 = server.GetAttachment("C1", "A2");
    assertEquals("A2.txt", a2.getFileName());
    assertArrayEquals("A2".getBytes("UTF-8"), a2.getFileDataBytes());
  }
}
