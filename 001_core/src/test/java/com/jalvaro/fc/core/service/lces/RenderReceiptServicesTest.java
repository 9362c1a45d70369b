/*
 * Tests the Forms and Output receipt renderers, which call separate orchestrations with different
 * input and output names. Forms uses inDocData and outFormDoc; Output uses inDataXML, inFormName
 * and outPDFDocument. The streaming form writes the receipt to the response and, when the
 * submission has SubmissionData, stores the bytes and marks the receipt completed. A later request
 * is then served from storage without invoking the orchestration. The byte-returning form shares
 * the orchestration name and publish-status checks.
 */
package com.jalvaro.fc.core.service.lces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.idp.Document;
import com.jalvaro.fc.core.entity.Client;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.Submission;
import com.jalvaro.fc.core.entity.SubmissionData;
import com.jalvaro.fc.core.entity.TemplateVersion;

import java.io.File;

import org.apache.cayenne.DataObjectUtils;
import org.apache.cayenne.access.DataContext;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Jobs 5 and 6: receipts streamed and stored, and receipts rendered to bytes. */
public class RenderReceiptServicesTest extends LiveCycleTestSupport {

  private static final String XML = "<form><name>Jane</name></form>";

  private Form form;
  private TemplateVersion template;
  private Submission submission;
  private RequestLog requestLog;
  private MockHttpServletRequest request = new MockHttpServletRequest("GET", "/receipt");
  private MockHttpServletResponse response = new MockHttpServletResponse();
  private FormsRenderReceiptService forms = new FormsRenderReceiptService();
  private OutputRenderReceiptService output = new OutputRenderReceiptService();

  @Before
  public void seed() {
    form = create(Form.class, "formName", "Application", "client", create(Client.class));
    template = create(TemplateVersion.class, "publishStatus", TemplateVersion.PUBLISH_STATUS_COMPLETE,
        "fileName", "receipt.xdp", "formType", "PDF");
    // The SubmissionData row holds the submitted XML, and the rendered receipt bytes are expected
    // in the same row.
    submission = create(Submission.class, "submitKey", "S1", "form", form,
        "submissionData", create(SubmissionData.class, "submissionData", XML.getBytes()));
    // The RequestLog links to the submission that the receipt is stored against.
    requestLog = create(RequestLog.class, "requestLogKey", "R2", "submission", submission);
    forms.setServiceDefinition(serviceDefinition());
    forms.setOrchestrationName("Receipts/Forms");
    deploy("Receipts/Forms", "outFormDoc", "application/pdf");
    output.setServiceDefinition(serviceDefinition());
    output.setOrchestrationName("Receipts/Output");
    deploy("Receipts/Output", "outPDFDocument", "application/pdf");
  }

  @Test
  public void receiptIsStreamedStoredAndReused() throws Exception {
    forms.renderReceipt(template, form, XML, request, response, requestLog);

    assertEquals("rendered receipt.xdp", response.getContentAsString());
    assertEquals("application/pdf", response.getContentType());
    assertEquals("inline;filename=receipt.pdf", response.getHeader("Content-Disposition"));
    assertEquals("no-cache", response.getHeader("Pragma"));
    assertEquals(XML, new String(((Document) inputs.get("inDocData")).getInputStream().readAllBytes()));
    // Read through a new DataContext so the assertions see committed database state, not objects
    // cached in the test's context.
    Submission stored = (Submission) DataObjectUtils.objectForPK(DataContext.createDataContext(),
        Submission.class, submission.getId());
    assertTrue(stored.isReceiptCompleted());
    assertArrayEquals("rendered receipt.xdp".getBytes(), stored.getSubmissionData().getReceiptData());

    // Reset so the second request proves the orchestration is not called and the stored bytes are
    // streamed. renderMode FILE, in upper case, also makes the disposition an attachment with a
    // quoted file name.
    invocations = 0;
    request.setParameter("renderMode", "FILE");
    response = new MockHttpServletResponse();
    forms.renderReceipt(template, form, XML, request, response, requestLog);
    assertEquals(0, invocations);
    assertEquals("rendered receipt.xdp", response.getContentAsString());
    assertEquals("attachment; filename=\"receipt.pdf\"", response.getHeader("Content-disposition"));
  }

  @Test
  public void receiptWithoutSubmissionDataIsStreamedButNotStored() throws Exception {
    // With no SubmissionData there is nowhere to store the receipt; it is still streamed, but
    // receiptStatus stays null.
    submission.setToOneTarget("submissionData", null, false);
    context.commitChanges();
    output.renderReceipt(template, form, XML, request, response, requestLog);

    assertEquals("rendered receipt.xdp", response.getContentAsString());
    assertEquals(XML, new String(((Document) inputs.get("inDataXML")).getInputStream().readAllBytes()));
    assertNull(submission.readProperty("receiptStatus"));
  }

  @Test
  public void receiptsRenderToBytes() throws Exception {
    assertArrayEquals("rendered receipt.xdp".getBytes(), forms.renderReceipt(template, form, XML));
    // The byte form uses the same ContextRootUrl layout as form rendering: share, template id,
    // separator.
    assertEquals(share.getPath() + File.separator + template.getId() + File.separator,
        inputs.get("ContextRootUrl"));

    // Output accepts data already wrapped in XFA datasets and sends only the inner data as
    // inDataXML.
    String datasets = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
        + XML + "</xfa:data></xfa:datasets>";
    assertArrayEquals("rendered receipt.xdp".getBytes(), output.renderReceipt(template, form, datasets));
    assertEquals(XML, new String(((Document) inputs.get("inDataXML")).getInputStream().readAllBytes()));
    assertEquals("receipt.xdp", inputs.get("inFormName"));
  }

  @Test
  public void receiptToBytesErrors() {
    // Redeploys Output with no outputs, so outPDFDocument is absent from the result.
    deploy("Receipts/Output", null, null);
    assertEquals("InvocationResponse 'outPDFDocument' returned null value",
        expectFailure(() -> output.renderReceipt(template, form, XML)).getUserMessage());
    // An empty name counts as unconfigured, as a blank one does.
    forms.setOrchestrationName("");
    assertEquals("Service Definition orchestration name has not been configured",
        expectFailure(() -> forms.renderReceipt(template, form, XML)).getUserMessage());
    // Checked on the Output renderer, whose orchestration name is still set, since the Forms one
    // was just emptied.
    template.writeProperty("publishStatus", "Pending");
    assertEquals("TemplateVersion has not published and cannot be rendered",
        expectFailure(() -> output.renderReceipt(template, form, XML)).getUserMessage());
  }
}
