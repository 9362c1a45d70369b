/*
 * Streams a submission's receipt to the HTTP response, rendering it only when no completed receipt
 * is stored. renderReceipt validates its inputs, checks that the template version is published and
 * that an orchestration name is set. It then either reuses the stored receipt bytes or calls the
 * subclass's getReceiptDocument, saves the result on the submission and updates its status. Next
 * it sets the content type, disposition and no-cache headers, streams the bytes and records sizes
 * and timings on the RequestLog. Failures are rethrown as ApplicationException carrying the form's
 * client and the submitted XML.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.Document;
import com.jalvaro.core.util.FileUtils;
import com.jalvaro.core.util.ServletUtils;
import com.jalvaro.fc.core.entity.Client;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.Submission;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.RenderReceiptService;
import com.jalvaro.fc.core.service.ServiceFactory;
import com.jalvaro.fc.core.service.SubmissionStatusService;
import com.jalvaro.fc.core.util.ApplicationException;

import java.text.MessageFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public abstract class BaseRenderReceiptService extends BaseLCService implements RenderReceiptService {

  /**
   * Content type used when the stored receipt is reused, since no rendered Document is then
   * available to supply one.
   */
  public final static String CONTENT_TYPE_PDF = "application/pdf";

  public void renderReceipt(TemplateVersion templateVersion, Form form, String xmlData,
      HttpServletRequest request, HttpServletResponse response, RequestLog requestLog)
      throws ApplicationException {

    // Every argument, and the log's submission, must be non-null; Validate throws
    // IllegalArgumentException otherwise, before any rendering starts.
    Validate.notNull(templateVersion);
    Validate.notNull(form);
    Validate.notNull(xmlData);
    Validate.notNull(request);
    Validate.notNull(response);
    Validate.notNull(requestLog);
    Validate.notNull(requestLog.getSubmission());

    // Only a version whose publish status equals PUBLISH_STATUS_COMPLETE can be rendered; any
    // other status, including null, is rejected because equals is called on the constant.
    if (!TemplateVersion.PUBLISH_STATUS_COMPLETE.equals(templateVersion
        .getPublishStatus())) {
      String context =
          "TemplateVersion ID=" + templateVersion.getId() + ",PublishStatus="
              + templateVersion.getPublishStatus();
      String userMessage = "TemplateVersion has not published and cannot be rendered";
      String solution = "Ensure the TemplateVersion has been Published";
      ApplicationException ae =
          new ApplicationException(getClass().getSimpleName(), context, userMessage,
              solution);
      // The client is attached here because these checks throw before the try block whose handlers
      // would otherwise add it.
      ae.setClient(form.getClient());
      throw ae;
    }

    String orchestrationName = getOrchestrationName();
    if (StringUtils.isBlank(orchestrationName)) {
      String context = "orchestrationName=" + orchestrationName;
      String userMessage = "Service Definition orchestration name has not been configured";
      String solution = "Configure the Service Definition orchestration name";
      ApplicationException ae =
          new ApplicationException(getClass().getSimpleName(), context, userMessage,
              solution);
      ae.setClient(form.getClient());
      throw ae;
    }

    Submission submission = requestLog.getSubmission();

    try {

      byte[] receiptData = null;
      // Default to PDF type
      String contentType = CONTENT_TYPE_PDF;

      // Stays 0 when the stored receipt is reused, so the log message then reports a render time
      // of 0 ms.
      int renderTime = 0;
      // Reuse needs all three conditions: the receipt is marked completed, submission data is
      // present and receipt bytes are stored; otherwise the receipt is rendered again.
      if (submission.isReceiptCompleted() && submission.getSubmissionData() != null
          && submission.getSubmissionData().getReceiptData() != null) {
        receiptData = submission.getSubmissionData().getReceiptData();
      } else {
        // Render the receipt document
        long start = System.currentTimeMillis();
        Document document =
            getReceiptDocument(templateVersion, form, xmlData, request, response, requestLog);

        // The rendered document's own content type replaces the PDF default.
        contentType = document.getContentType();

        renderTime = (int) (System.currentTimeMillis() - start);
        requestLog.setDurationRender(renderTime);
        // toByteArray disposes of the document, so the document must not be read after this line.
        receiptData = DocumentUtils.toByteArray(document);

        // Without submission data the rendered bytes cannot be stored, so the next request renders
        // the receipt again; only a warning is logged.
        if (submission.getSubmissionData() != null) {
          submission.getSubmissionData().setReceiptData(receiptData);
          submission.setReceiptRenderDuration(renderTime);
          submission.setReceiptRenderTime(new Date());
          submission.setReceiptStatus("Completed");
          SubmissionStatusService submissionStatusService =
              ServiceFactory.getSubmissionStatusService();
          submissionStatusService.updateStatus(submission);
        } else {
          getLogger().warn("No submission data for submission: " + submission.getId());
        }
      }

      // Integer division truncates: for example, a 3000-byte receipt is logged as 2 KB.
      long sizeKB = receiptData.length / 1024;
      requestLog.setFormRenderedLength(receiptData.length);

      response.setContentType(contentType);
      String filename =
          FileUtils.changeFileExtension(templateVersion.getFileName(), "pdf");
      String renderMode = request.getParameter("renderMode");
      // A renderMode parameter of "file", in any letter case, makes the browser download the
      // receipt as an attachment; any other or missing value shows it inline.
      if ("file".equalsIgnoreCase(renderMode)) {
        response.setHeader("Content-disposition", "attachment; filename=\"" + filename + "\"");
      } else {
        response.setHeader("Content-Disposition", "inline;filename=" + filename);
      }
      ServletUtils.setNoCacheHeaders(request, response);

      long clientResponseStart = System.currentTimeMillis();
      long streamedBytes =
          ServletUtils.renderByteArray(request, response, receiptData);
      // The streamed length is recorded separately from the rendered length and narrowed to int.
      requestLog.setFormStreamedLength((int) streamedBytes);

      int streamTime = (int) (System.currentTimeMillis() - clientResponseStart);
      requestLog.setDurationClientResponse(streamTime);

      Object[] args =
          new Object[] { templateVersion.getFileName(), sizeKB, renderTime, streamTime };
      String msg = MessageFormat.format("Rendered ''{0}'' ({1} KB) in {2} ms, streamed in {3} ms", args);
      getLogger().info(msg);
    } catch (ApplicationException ae) {
      Client client = form.getClient();
      ae.setClient(client);
      ae.setFormXml(xmlData);
      throw ae;
    } catch (Exception e) {
      StringBuffer context = new StringBuffer();
      context.append("TemplateVersion.Id=" + templateVersion.getId());
      context.append(",XmlData.length=" + (xmlData != null ? xmlData.length() : "0"));
      context.append(",ServiceDefinition.ServiceName="
          + getServiceDefinition().getServiceName());

      if (getServiceDefinition().getConnection() != null) {
        context.append(",ServiceConnection.Name="
            + getServiceDefinition().getConnection().getName());
        context.append(",ServiceConnection.EndpointValue="
            + getServiceDefinition().getConnection().getEndpointValue());
      }
      context.append(",orchestrationName=" + orchestrationName);

      context.append(",formName=" + form.getFormName());

      LCErrorDiagnostics.DiagnosticInfo info = LCErrorDiagnostics.getErrorDiagnosticInfo(e);
      Client client = form.getClient();
      ApplicationException ae =
          new ApplicationException("RenderFormService", e, context.toString(),
              info.getUserMsg(), info.getSolution());
      ae.setClient(client);
      ae.setFormXml(xmlData);
      throw ae;
    }
  }

  public byte[] renderReceipt(TemplateVersion templateVersion, Form form, String xmlData)
      throws ApplicationException {
    return null;
  }

  /**
   * Render the receipt using the underlying document rendering engine
   */
  protected abstract Document getReceiptDocument(TemplateVersion templateVersion,
      Form form,
      String xmlData, HttpServletRequest request, HttpServletResponse response, RequestLog requestLog)
      throws ApplicationException;

}
