/*
 * Tests the LiveCycle monitor and three renderers. FormsRenderFormService sends template and
 * request details to a deployed orchestration and streams the returned document.
 * FDIRenderFormService's response is the template file from the publish share followed by the data
 * as XFA datasets. FormsRenderOfflineSubmissionFormService renders an offline submission form from
 * its own folder. Seed creates a Form with client and portal, a published TemplateVersion, a
 * RequestLog and a Forms/Render orchestration that records its inputs, so tests can assert what
 * was sent as well as the response and the RequestLog lengths and durations.
 */
package com.jalvaro.fc.core.service.lces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.livecycle.formsservice.exception.RenderFormException;
import com.jalvaro.fc.core.entity.Client;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.OfflineSubmissionForm;
import com.jalvaro.fc.core.entity.Portal;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.ServiceDefinition;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.util.ApplicationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Jobs 1 to 4: the monitor and the three form renderers. */
public class RenderFormServicesTest extends LiveCycleTestSupport {

  private static final String XML = "<form><name>Jane</name></form>";

  private Form form;
  private TemplateVersion template;
  private RequestLog requestLog;
  private MockHttpServletRequest request = new MockHttpServletRequest("GET", "/form");
  private MockHttpServletResponse response = new MockHttpServletResponse();
  private FormsRenderFormService renderer = new FormsRenderFormService();

  @Before
  public void seed() {
    // The portal contextPath "/portal/" is expected to reach the orchestration as
    // applicationWebRoot "/portal", without the trailing slash.
    form = create(Form.class, "formName", "Application", "client", create(Client.class),
        "portal", create(Portal.class, "contextPath", "/portal/"));
    // A published, reader-extended PDF template. The formGuide flag switches to the guide path
    // tested in formGuideAsSwfHasNoDataAndIsNotCompressed.
    template = template(false);
    requestLog = create(RequestLog.class, "requestLogKey", "R1", "templateVersion", template);
    renderer.setServiceDefinition(serviceDefinition());
    renderer.setOrchestrationName("Forms/Render");
    // The renderer reads the outFormDoc output, which this orchestration fills with "rendered "
    // plus the formUrl input.
    deploy("Forms/Render", "outFormDoc", "application/pdf");
  }

  private TemplateVersion template(boolean formGuide) {
    return create(TemplateVersion.class, "publishStatus", TemplateVersion.PUBLISH_STATUS_COMPLETE,
        "fileName", "application.xdp", "formType", "PDF", "readerExtendFlag", Boolean.TRUE,
        "formGuide", formGuide);
  }

  private void render() {
    renderer.renderForm(template, form, XML, request, response, "/submit", requestLog);
  }

  @Test
  public void monitorNeedsAConnection() {
    LiveCycleMonitorServiceImpl monitor = new LiveCycleMonitorServiceImpl();
    monitor.setServiceDefinition(serviceDefinition());
    assertTrue(monitor.isLiveCycleInitialized());
    // A definition created with no connection makes the monitor report that LiveCycle is not
    // initialized.
    monitor.setServiceDefinition(create(ServiceDefinition.class, "serviceName", "none"));
    assertFalse(monitor.isLiveCycleInitialized());
  }

  @Test
  public void rendersTheOrchestrationsDocument() throws Exception {
    // With gzip accepted, the response is compressed, so the streamed length is compared with the
    // response bytes rather than the rendered document.
    request.addHeader("Accept-Encoding", "gzip");
    render();

    // The share path, the template id and a trailing separator, e.g. share/42/ for template id 42.
    assertEquals(share.getPath() + File.separator + template.getId() + File.separator,
        inputs.get("ContextRootUrl"));
    assertEquals("application.xdp", inputs.get("formUrl"));
    assertEquals("/portal", inputs.get("applicationWebRoot"));
    assertEquals("/submit", inputs.get("targetURL"));
    assertNull(inputs.get("activityGuideRenderSpec"));
    assertEquals("application/pdf", response.getContentType());
    // The .xdp extension becomes .pdf, and without a renderMode parameter the disposition is
    // inline.
    assertEquals("inline; filename=\"application.pdf\"", response.getHeader("Content-Disposition"));
    assertEquals("no-cache, no-store, must-revalidate", response.getHeader("Cache-Control"));
    assertEquals("gzip", response.getHeader("Content-Encoding"));
    // 24 bytes, the length of "rendered application.xdp" as returned by the orchestration, while
    // formStreamedLength counts the compressed bytes the response received.
    assertEquals("rendered application.xdp".length(), requestLog.readProperty("formRenderedLength"));
    assertEquals(response.getContentAsByteArray().length, requestLog.readProperty("formStreamedLength"));
    assertNotNull(requestLog.readProperty("durationRender"));
    assertNotNull(requestLog.readProperty("durationClientResponse"));
  }

  @Test
  public void formGuideAsSwfHasNoDataAndIsNotCompressed() throws Exception {
    // For a form guide with formGuideSWF and renderMode file, no data is sent and the render spec
    // contains CB=true. The output stays uncompressed despite gzip being accepted and is sent as
    // an attachment.
    template = template(true);
    request.addHeader("Accept-Encoding", "gzip");
    request.setParameter("formGuideSWF", "true");
    request.setParameter("renderMode", "file");
    renderer.renderForm(template, form, null, request, response, "/submit", requestLog);

    assertFalse(inputs.containsKey("inDocData"));
    assertTrue(inputs.get("activityGuideRenderSpec").toString().contains("CB=true"));
    assertNull(response.getHeader("Content-Encoding"));
    assertEquals("rendered application.xdp", response.getContentAsString());
    assertEquals("attachment; filename=\"application.pdf\"", response.getHeader("Content-Disposition"));
  }

  @Test
  public void renderFormConfigurationErrors() {
    // A single space counts as an unconfigured name.
    renderer.setOrchestrationName(" ");
    assertEquals("Service Definition orchestration name has not been configured",
        expectFailure(this::render).getUserMessage());
    renderer.setOrchestrationName("Forms/Render");
    clearProperties();
    assertEquals("LiveCycle ES Publish Template Share path has not been configured",
        expectFailure(this::render).getUserMessage());
    // Properties are still cleared here, so the not-published error is reported ahead of the
    // missing share path.
    template.writeProperty("publishStatus", "Pending");
    ApplicationException unpublished = expectFailure(this::render);
    assertEquals("TemplateVersion has not published and cannot be rendered", unpublished.getUserMessage());
    // The exception carries the form's client as well as the message.
    assertEquals(form.getClient(), unpublished.getClient());
  }

  @Test
  public void missingTemplateIsATemplatePublishingError() {
    // A template stream load failure becomes a publishing configuration error prefixed to the
    // original message, and the submitted XML stays on the exception.
    deployFailing("Forms/Render", new RenderFormException("Failed to load TemplateStream application.xdp"));
    ApplicationException e = expectFailure(this::render);
    assertEquals("Template Publishing configuration error: Failed to load TemplateStream application.xdp",
        e.getUserMessage());
    assertEquals(XML, e.getFormXml());
  }

  @Test
  public void dataIntegrationImportsTheDataIntoTheTemplateFile() throws Exception {
    // The FDI renderer reads share/<template id>/<fileName>, so the template is written there
    // before rendering.
    File templateFile = new File(share, template.getId() + File.separator + "application.xdp");
    templateFile.getParentFile().mkdirs();
    Files.write(templateFile.toPath(), "%PDF-template ".getBytes("UTF-8"));
    FDIRenderFormService fdi = new FDIRenderFormService();
    fdi.setServiceDefinition(serviceDefinition());
    // Non-ASCII data checks that the output is written as UTF-8.
    String xml = "<form><name>Jos\u00e9</name></form>";
    fdi.renderForm(template, form, xml, request, response, "/submit", requestLog);

    assertEquals("%PDF-template <xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">"
        + "<xfa:data>" + xml + "</xfa:data></xfa:datasets>", new String(response.getContentAsByteArray(), "UTF-8"));
    // Lists the process's open descriptors through /proc/self/fd, a Linux path, to check that the
    // template file was closed after reading.
    for (File descriptor : new File("/proc/self/fd").listFiles()) {
      assertFalse("template file left open", templateFile.getCanonicalPath().equals(descriptor.getCanonicalPath()));
    }
    assertEquals("application/pdf", response.getContentType());
    // For FDI, the rendered length equals the bytes written to the response.
    assertEquals(response.getContentAsByteArray().length, requestLog.readProperty("formRenderedLength"));

    // With the template deleted, the render fails with a FileNotFoundException as cause and still
    // carries the XML.
    templateFile.delete();
    ApplicationException e = expectFailure(
        () -> fdi.renderForm(template, form, XML, request, response, "/submit", requestLog));
    assertTrue(e.getCause() instanceof FileNotFoundException);
    assertEquals(XML, e.getFormXml());
  }

  @Test
  public void offlineSubmissionFormIsRenderedFromItsOwnFolder() throws Exception {
    property("Context", "http://forms.example");
    request.setContextPath("/fc");
    OfflineSubmissionForm osf = create(OfflineSubmissionForm.class, "publishStatus",
        TemplateVersion.PUBLISH_STATUS_COMPLETE, "templateFileName", "offline.xdp");
    FormsRenderOfflineSubmissionFormService offline = new FormsRenderOfflineSubmissionFormService();
    offline.setServiceDefinition(serviceDefinition());
    offline.setOrchestrationName("Forms/Offline");
    deploy("Forms/Offline", "outFormDoc", "application/pdf");
    offline.renderOfflineSubmissionForm(osf, XML, request, response);

    assertEquals("rendered offline.xdp", response.getContentAsString());
    // Offline forms use an osf_ folder named by the form's own id and target
    // /servlet/SubmissionServlet, since the method takes no target URL.
    assertEquals(share.getPath() + File.separator + "osf_" + osf.getId() + File.separator,
        inputs.get("ContextRootUrl"));
    assertEquals("/servlet/SubmissionServlet", inputs.get("targetURL"));
    assertEquals("http://forms.example/fc", inputs.get("applicationWebRoot"));

    // Load failures get the offline form's own wording.
    deployFailing("Forms/Offline", new RenderFormException("Failed to load TemplateStream offline.xdp"));
    assertEquals("Offline Submission Form publishing configuration error: Failed to load TemplateStream offline.xdp",
        expectFailure(() -> offline.renderOfflineSubmissionForm(osf, XML, request, response)).getUserMessage());
    // The orchestration still fails on this call, so the not-published message shows the status is
    // checked before the orchestration runs.
    osf.writeProperty("publishStatus", "Pending");
    assertEquals("Offline Submission Form has not been published and cannot be rendered",
        expectFailure(() -> offline.renderOfflineSubmissionForm(osf, XML, request, response)).getUserMessage());
  }
}
