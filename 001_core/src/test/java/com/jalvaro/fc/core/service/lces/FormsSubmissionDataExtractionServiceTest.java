/*
 * Checks that extractData turns a POSTed submission into a SubmissionDataBean. The request's
 * content type picks the path: plain XML, XML validated through the Forms service, or a PDF read
 * through the Forms service. Each test seeds a TemplateVersion and a RequestLog whose key is
 * embedded in the submitted data. The service finds the template and its validateSubmission flag
 * through that key. Tests that need a particular Forms answer deploy one with formsService, and
 * the After method redeploys the service captured at construction.
 */
package com.jalvaro.fc.core.service.lces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.idp.Document;
import com.adobe.livecycle.formsservice.client.FormsResult;
import com.jalvaro.core.util.XmlUtils;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.EmbeddedAttachment;
import com.jalvaro.fc.core.service.SubmissionDataBean;
import com.jalvaro.fc.core.util.SubmissionException;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import livecycle.standin.LiveCycleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Jobs 8 and 9: submitted XML and PDF read into a SubmissionDataBean. */
public class FormsSubmissionDataExtractionServiceTest extends LiveCycleTestSupport {

  /**
   * A random key per test instance keeps the seeded RequestLog row distinct from rows created by
   * other tests.
   */
  private final String key = UUID.randomUUID().toString();
  /**
   * The data carries the seeded key under SystemProfile/RequestLogKey, and every successful test
   * expects the extracted data document to equal this exact string.
   */
  private final String DATA = "<form><SystemProfile><RequestLogKey>" + key + "</RequestLogKey></SystemProfile>"
      + "<name>Jane</name></form>";
  /**
   * The same data wrapped in an XFA datasets element, which extraction is expected to unwrap back
   * to DATA.
   */
  private final String DATASETS = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">"
      + "<xfa:data>" + DATA + "</xfa:data></xfa:datasets>";

  /**
   * Field initializers run before any test calls formsService, so this holds the service that was
   * deployed before the test replaced it.
   */
  private final LiveCycleStandIn.Service formsService = LiveCycleStandIn.lookup("FormsService");
  private FormsSubmissionDataExtractionService extraction = new FormsSubmissionDataExtractionService();
  private TemplateVersion template;

  @Before
  public void seed() {
    // Validation starts off; tests that need the validated path switch it on and commit.
    template = create(TemplateVersion.class, "validateSubmission", false);
    create(RequestLog.class, "requestLogKey", key, "templateVersion", template);
    extraction.setServiceDefinition(serviceDefinition());
  }

  @After
  public void restoreFormsService() {
    // Undoes any formsService override so the next test starts with the captured service.
    LiveCycleStandIn.deploy("FormsService", formsService);
  }

  /**
   * The content type chooses the extraction path; the body bytes use the platform default charset.
   */
  private static MockHttpServletRequest post(String contentType, String body) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/submit");
    request.setContentType(contentType);
    request.setContent(body.getBytes());
    return request;
  }

  /** Deploys a Forms service that answers the action, errors and attachments given. */
  private void formsService(int action, String errors, Document... attachments) {
    LiveCycleStandIn.deploy("FormsService", (operation, in) -> {
      FormsResult result = new FormsResult();
      result.setAction((short) action);
      result.setOutputContent((Document) in.get("inPDFDoc"));
      result.setValidationErrorsList(errors == null ? null : new Document(errors.getBytes()));
      result.setAttachments(Arrays.asList(attachments));
      return Map.of("result", result);
    });
  }

  @Test
  public void xmlSubmissionIsItsDataDocument() {
    // A charset suffix on the XML content type still selects the XML path, and with validation off
    // no action label is set.
    SubmissionDataBean bean = extraction.extractData(post("application/xml; charset=UTF-8", DATASETS));
    assertEquals(DATA, XmlUtils.toString(bean.getDataDocument()));
    assertNull(bean.getActionLabel());

    // Committed so the flag is in the database that the extraction reaches through the RequestLog
    // key.
    template.writeProperty("validateSubmission", true);
    context.commitChanges();
    bean = extraction.extractData(post("text/xml", DATASETS));
    assertEquals("Submit", bean.getActionLabel());
    assertEquals(DATA, XmlUtils.toString(bean.getDataDocument()));
  }

  @Test
  public void validatedXmlSubmissionBranches() {
    template.writeProperty("validateSubmission", true);
    context.commitChanges();
    // Action 2 is reported as the Validate label, and the errors document comes back as a string
    // while the data is still extracted.
    formsService(2, "<errors><error>name is required</error></errors>");
    SubmissionDataBean bean = extraction.extractData(post("application/vnd.adobe.xdp+xml", DATASETS));
    assertEquals("Validate", bean.getActionLabel());
    assertEquals("<errors><error>name is required</error></errors>", bean.getValidationErrors());
    assertEquals(DATA, XmlUtils.toString(bean.getDataDocument()));

    // Action 3 maps to the label Next, which the extractor rejects. The later cases cover data
    // whose key matches no RequestLog and a content type that is neither XML nor PDF.
    formsService(3, null);
    assertEquals("Unsupported FormsResult Action: Next",
        expectFailure(() -> extraction.extractData(post("text/xml", DATASETS))).getUserMessage());
    assertEquals("Could not determine submission request log key",
        expectFailure(() -> extraction.extractData(post("text/xml", DATA.replace(key, "unknown")))).getUserMessage());
    assertEquals("Unknown submission data type. Please report this error to support.",
        expectFailure(() -> extraction.extractData(post("text/plain", DATA))).getUserMessage());
  }

  @Test
  public void pdfSubmissionGivesDataAttachmentsAndTheSmartForm() throws Exception {
    // With a limit of 5, the five-byte photo passes. pdfSubmissionErrors uses 4 with the same
    // photo and fails, so a size equal to the limit is allowed.
    property("Attachments Max Embedded Size", "5");
    // With attachment delivery enabled, the bean also gets the submitted PDF as SmartForm.pdf,
    // flagged as the submission PDF.
    property("Enable PDF Submit Attachment Delivery", "true");
    Document photo = new Document("photo".getBytes());
    photo.setAttribute("name", "photo.jpg");
    formsService(0, null, photo);
    // A PDF header followed by the datasets XML; the Forms handler echoes these bytes, and the
    // data document is read from them.
    String pdf = "%PDF-1.4 " + DATASETS;
    SubmissionDataBean bean = extraction.extractData(post("application/pdf", pdf));

    assertEquals("Submit", bean.getActionLabel());
    assertEquals(DATA, XmlUtils.toString(bean.getDataDocument()));
    // The Forms attachment comes first, then the submitted PDF.
    assertEquals(2, bean.getAttachments().size());
    EmbeddedAttachment first = bean.getAttachments().get(0);
    assertEquals("photo.jpg", first.getFileName());
    assertArrayEquals("photo".getBytes(), first.getFileBytes());
    assertFalse(first.isSubmissionPdf());
    EmbeddedAttachment smartForm = bean.getAttachments().get(1);
    assertEquals("SmartForm.pdf", smartForm.getFileName());
    assertArrayEquals(pdf.getBytes(), smartForm.getFileBytes());
    assertTrue(smartForm.isSubmissionPdf());
  }

  @Test
  public void pdfSubmissionErrors() {
    // Five bytes exceed the limit of 4. Both sizes show as 0 KB in the message because each is
    // under one kilobyte.
    property("Attachments Max Embedded Size", "4");
    Document photo = new Document("photo".getBytes());
    photo.setAttribute("name", "photo.jpg");
    formsService(0, null, photo);
    try {
      extraction.extractData(post("application/pdf", "%PDF-1.4 " + DATASETS));
      throw new AssertionError("SubmissionException expected");
    } catch (SubmissionException e) {
      assertEquals("The file attachment 'photo.jpg' (0 KB) exceeds the maximum allowable size of 0 KB.",
          e.getUserMessage());
      // The exception still carries the extracted form data, so the data was read before the size
      // check failed.
      assertEquals(DATA, XmlUtils.toString(e.getFormData()));
    }
    // A bare PDF header with no datasets leaves no form data to extract.
    assertEquals("Error occured extracting form data",
        expectFailure(() -> extraction.extractData(post("application/pdf", "%PDF-1.4"))).getUserMessage());
  }
}
