/*
 * Hands a finished submission to a remote delivery process. deliverSubmission gathers the
 * invocation parameters into a map: the submission key, the form XML, the receipt PDF, one
 * document per uploadable attachment, an attachments metadata XML built by generateMetadata, and
 * user details when a user is set. It then invokes the named process through the factory from
 * BaseLCService and returns the invocation id. Attachments are first sorted in place so that
 * non-manual ones come first. A failure to build metadata or to invoke the process becomes an
 * ApplicationException.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.InvocationRequest;
import com.adobe.idp.dsc.InvocationResponse;
import com.adobe.idp.dsc.clientsdk.ServiceClient;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.jalvaro.core.util.XmlUtils;
import com.jalvaro.fc.core.entity.Attachment;
import com.jalvaro.fc.core.entity.DeliveryDetails;
import com.jalvaro.fc.core.entity.FileUpload;
import com.jalvaro.fc.core.entity.FileUploadData;
import com.jalvaro.fc.core.entity.RequiredAttachment;
import com.jalvaro.fc.core.entity.Submission;
import com.jalvaro.fc.core.entity.SubmissionData;
import com.jalvaro.fc.core.entity.UserAccount;
import com.jalvaro.fc.core.service.DeliveryProcessService;
import com.jalvaro.fc.core.service.EventLogService;
import com.jalvaro.fc.core.service.ReceiptDataService;
import com.jalvaro.fc.core.service.ServiceFactory;
import com.jalvaro.fc.core.util.ApplicationException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.w3c.dom.Element;

public class DeliveryProcessServiceImpl extends BaseLCService implements DeliveryProcessService {

  /**
   * Keys of the parameter map handed to the process as its input variables.
   */
  private static final String VAR_SUBMISSION_KEY = "submissionKey";
  private static final String VAR_FORM_XML = "formXml";
  private static final String VAR_RECEIPT_PDF = "receiptPdf";
  private static final String VAR_ATTACHMENTS_METADATA = "attachmentsMetadata";
  private static final String VAR_ATTACHMENTS_LIST = "attachmentsList";
  private static final String VAR_PARENT_SUBMISSION_KEY = "parentSubmissionKey";
  private static final String VAR_USER_EMAIL = "userEmail";
  private static final String VAR_USER_KEY = "userKey";
  private static final String VAR_USER_LOGIN = "userLogin";
  /**
   * Attribute set on the Documents passed to the process, carrying the file name each should have.
   */
  private static final String ATTRIBUTE_FILENAME = "wsfilename";

  /* Attachment metadata XML names */
  private static final String ELEMENT_ROOT = "AttachmentMetaData";
  /**
   * Element names of the attachments metadata XML built by generateMetadata.
   */
  private static final String ELEMENT_SUBMISSION_KEY = "SubmissionKey";
  private static final String ELEMENT_ATTACHMENTS = "AttachmentList";
  private static final String ELEMENT_ATTACHMENT = "Attachment";
  private static final String ELEMENT_ATTACHMENT_KEY = "attachmentKey";
  private static final String ELEMENT_ATTACHMENT_NAME = "attachmentName";
  private static final String ELEMENT_DOCUMENT_CODE = "documentCode";
  private static final String ELEMENT_DOCUMENT_TYPE_NAME = "documentTypeName";
  private static final String ELEMENT_MAX_SIZE = "maxSize";
  private static final String ELEMENT_FILE_TYPES = "fileTypes";
  private static final String ELEMENT_REQUIRED_FLAG = "requiredFlag";
  private static final String ELEMENT_SUBMITTED_MANUALLY = "submittedManually";
  private static final String ELEMENT_SUBMIT_METHOD = "submitMethod";
  private static final String ELEMENT_USER_DESCRIPTION = "userDescription";
  private static final String ELEMENT_FILE_NAME = "fileName";
  private static final String ELEMENT_FILE_SIZE = "fileSize";

  /**
   * Process to invoke; set by configuration and replaced when the delivery details name a process.
   */
  private String processName;

  public void setProcessName(String processName) {
    this.processName = processName;
  }

  public String deliverSubmission(Submission submission, DeliveryDetails deliveryDetails) {
    Validate.notNull(submission);
    Validate.notNull(deliveryDetails);
    long start = System.currentTimeMillis();

    // The override is stored in the field, not in a local variable, so it also stays in effect for
    // later calls whose details name no process.
    if (StringUtils.isNotBlank(deliveryDetails.getDeliveryProcessName())) {
      this.processName = deliveryDetails.getDeliveryProcessName();
    }

    Map<String, Object> params = new HashMap<String, Object>();
    params.put(VAR_SUBMISSION_KEY, submission.getSubmitKey());

    // Add in the form fields
    SubmissionData submissionData = submission.getSubmissionData();
    // Form XML is passed only when submission data exists; otherwise the formXml key is left out
    // of the map.
    if (submissionData != null && submissionData.getSubmissionData() != null) {
      String xmlData = submissionData.getSubmissionDataString();
      // The XML string is encoded as UTF-8 bytes by DocumentUtils.
      Document formXml = DocumentUtils.createDocument(xmlData);
      formXml.setAttribute(ATTRIBUTE_FILENAME, "FormSubmission.xml");
      params.put(VAR_FORM_XML, formXml);
    }

    // Add in the receipt PDF
    ReceiptDataService receiptDataService = ServiceFactory.getReceiptDataService();
    // The receipt PDF is added on every call, with its bytes taken from ReceiptDataService.
    byte[] formBytes = receiptDataService.getReceiptPdf(submission);
    Document receiptPdf = DocumentUtils.createDocument(formBytes);
    receiptPdf.setAttribute(ATTRIBUTE_FILENAME, "Receipt.pdf");
    params.put(VAR_RECEIPT_PDF, receiptPdf);

    List<Attachment> submissionAttachments = submission.getAttachments();
    // Create list to hold all the documents we are sending to the delivery
    // process
    List<Document> attachmentList = new ArrayList<Document>();
    // Assigned in both branches below, since generateMetadata either returns a document or throws.
    Document attachmentsMetadata = null;

    if (submissionAttachments != null) {

      // Sort the attachments so that attachments which are submitted manually
      // are at the end of the list.
      // This is because we don't submit empty documents for attachments which
      // are submitted manually.
      sortAttachmentsBySubmitType(submissionAttachments);

      // The list is sorted in place, so non-manual attachments come first. Manually submitted
      // attachments and those without a required attachment add no document. Missing, deleted or
      // dataless uploads become zero-length documents.
      for (int i = 0; i < submissionAttachments.size(); i++) {
        // Is this attachment marked as TO BE submitted?
        Attachment curAttachment = submissionAttachments.get(i);
        // Manual and unlinked attachments add no document, so the document list can be shorter
        // than the attachment list. The metadata below still describes every linked attachment,
        // manual ones included.
        if (curAttachment.getRequiredAttachment() == null
            || curAttachment.getRequiredAttachment().isSubmittedManually()) {
          continue;
        }
        FileUpload curFileUpload = curAttachment.getFileUpload();
        // Is this attachment incomplete? With no file upload, the empty document has no file name.
        if (curFileUpload == null || curFileUpload.isDeleted()
            || curFileUpload.getFileUploadData() == null
            || curFileUpload.getFileUploadData().getFileUploadData() == null) {
          // A zero-length document keeps a place in the list for an attachment that should have
          // had a file.
          Document emptyDocument = new Document("".getBytes());
          emptyDocument.setAttribute(ATTRIBUTE_FILENAME,
              curFileUpload == null ? "" : curFileUpload.getFileName());
          attachmentList.add(emptyDocument);
          continue;
        }

        // Create a new document and add it to the list
        Document newDocument =
            new Document(curFileUpload.getFileUploadData().getFileUploadData());
        newDocument.setAttribute(ATTRIBUTE_FILENAME, curFileUpload.getFileName());
        attachmentList.add(newDocument);
      }

      // Metadata is built from the same sorted list, so its Attachment elements appear non-manual
      // first.
      try {
        // generate the attachments metadata XML
        attachmentsMetadata = generateMetadata(submission, submissionAttachments);
      } catch (ParserConfigurationException pce) {

        StringBuffer context = new StringBuffer();
        context.append("Submission.Id=" + submission.getId());
        context.append(",ServiceDefinition.ServiceName="
            + getServiceDefinition().getServiceName());
        context.append(",processName=" + processName);
        String userMsg = "The attachments metadata document could not be generated";
        throw new ApplicationException("DeliveryProcessService", pce, context.toString(), userMsg, null);
      }
    } else {
      // With no attachment list, the metadata still has its root element, the submission key and
      // an empty AttachmentList.
      try {
        attachmentsMetadata = generateMetadata(submission, new ArrayList<Attachment>());
      } catch (ParserConfigurationException pce) {

        StringBuffer context = new StringBuffer();
        context.append("Submission.Id=" + submission.getId());
        context.append(",ServiceDefinition.ServiceName="
            + getServiceDefinition().getServiceName());
        context.append(",processName=" + processName);
        String userMsg = "The attachments metadata document could not be generated";
        throw new ApplicationException("DeliveryProcessService", pce, context.toString(), userMsg, null);
      }
    }

    params.put(VAR_ATTACHMENTS_METADATA, attachmentsMetadata);
    params.put(VAR_ATTACHMENTS_LIST, attachmentList);

    // Put with a null value, so the map carries this key on every call.
    params.put(VAR_PARENT_SUBMISSION_KEY, null);

    // Without a user, the three user keys are absent from the map rather than set to null.
    UserAccount userAccount = submission.getUser();
    if (userAccount != null) {
      params.put(VAR_USER_EMAIL, userAccount.getEmail());
      params.put(VAR_USER_KEY, userAccount.getUserKey());
      params.put(VAR_USER_LOGIN, userAccount.getLoginName());
    }
    try {

      ServiceClientFactory factory = getServiceClientFactory();
      InvocationRequest invocationRequest =
          factory.createInvocationRequest(
              processName,
              "invoke",
              params,
              false);
      ServiceClient serviceClient = factory.getServiceClient();
      InvocationResponse invocationResponse = serviceClient.invoke(invocationRequest);
      // The duration runs from the start of the method, so it includes building the documents and
      // metadata as well as the remote call.
      long duration = System.currentTimeMillis() - start;
      // Log the successful processing of the submission
      String format =
          "Delivered ''{0}'' Submission {1} in {2,number,integer} ms to {3}, invokation id {4}";
      Object[] logParams =
          new Object[] { submission.getForm().getFormName(), submission.getId(),
              duration, processName, invocationResponse.getInvocationId() };
      String msg = MessageFormat.format(format, logParams);
      getLogger().info(msg);
      // The same invocation id that was logged is returned to the caller.
      return invocationResponse.getInvocationId();
    } catch (Exception e) {

      StringBuffer context = new StringBuffer();
      context.append("Submission.Id=" + submission.getId());
      context.append(",ServiceDefinition.ServiceName="
          + getServiceDefinition().getServiceName());

      if (getServiceDefinition().getConnection() != null) {
        context.append(",ServiceConnection.Name="
            + getServiceDefinition().getConnection().getName());
        context.append(",ServiceConnection.EndpointValue="
            + getServiceDefinition().getConnection().getEndpointValue());
      }
      context.append(",processName=" + processName);
      LCErrorDiagnostics.DiagnosticInfo info =
          LCErrorDiagnostics.getErrorDiagnosticInfo(e);
      throw new ApplicationException("DeliveryProcessService", e, context.toString(),
          info.getUserMsg(), info.getSolution());
    }
  }

  /**
   * Sort the list of attachments so that attachments which are submitted manually appear at the end
   * of the list. This is because we don't submit empty documents for attachments which are
   * submitted manually.
   * 
   * @param submissionAttachments
   */
  private void sortAttachmentsBySubmitType(List<Attachment> submissionAttachments) {

    // Puts non-manual attachments before manual ones and treats attachments in the same group as
    // equal. Collections.sort is stable, so the original order within each group is kept. An
    // attachment without a required attachment sorts with the non-manual ones.
    Comparator<Attachment> comparator = new Comparator<Attachment>() {

      // Returns 1 when only o1 is manual, moving it after o2; e.g. [manual A, upload B, manual C]
      // sorts to [B, A, C].
      public int compare(Attachment o1, Attachment o2) {
        // A null element in the list makes Validate throw, which aborts the sort and the delivery.
        Validate.notNull(o1);
        Validate.notNull(o2);
        boolean manuallySubmitted1 = o1.getRequiredAttachment() != null
            && o1.getRequiredAttachment().isSubmittedManually();
        boolean manuallySubmitted2 = o2.getRequiredAttachment() != null
            && o2.getRequiredAttachment().isSubmittedManually();

        if (manuallySubmitted1 == manuallySubmitted2) {
          return 0;
        } else if (manuallySubmitted1) {
          return 1;
        } else {
          return -1;
        }
      }
    };
    // Sorts the list passed in, in place, rather than a copy.
    Collections.sort(submissionAttachments, comparator);
  }

  /**
   * Builds the metadata as a DOM tree, serialises it and wraps the text as a UTF-8 Document named
   * AttachmentMetadata.xml. Attachments without a required attachment are skipped. Each remaining
   * attachment gets one Attachment element with its key and required-attachment details.
   * Non-manual ones also get the uploaded file's description, name and size.
   * ParserConfigurationException can arise only while creating the builder.
   */
  private Document generateMetadata(Submission submission,
      List<Attachment> submissionAttachments) throws ParserConfigurationException {
    Validate.notNull(submission, "Null submission parameter");
    Validate.notNull(submissionAttachments, "Null submissionAttachments parameter");

    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    org.w3c.dom.Document document = documentBuilder.newDocument();

    // AttachmentMetaData root element
    Element rootElement = document.createElement(ELEMENT_ROOT);
    document.appendChild(rootElement);

    XmlUtils.setChildElementValue(rootElement, ELEMENT_SUBMISSION_KEY, submission.getSubmitKey());

    // AttachmentList element
    Element attachmentsElement = XmlUtils.createChildElement(rootElement, ELEMENT_ATTACHMENTS);

    for (Attachment curAttachment : submissionAttachments) {
      if (curAttachment.getRequiredAttachment() == null) {
        continue;
      }
      RequiredAttachment requiredAttachment = curAttachment.getRequiredAttachment();

      Element newAttachmentElement =
          XmlUtils.createChildElement(attachmentsElement, ELEMENT_ATTACHMENT);
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_ATTACHMENT_KEY,
          curAttachment.getAttachmentKey());
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_ATTACHMENT_NAME,
          requiredAttachment.getAttachmentName());
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_DOCUMENT_CODE,
          requiredAttachment.getDocumentCode());
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_DOCUMENT_TYPE_NAME,
          requiredAttachment.getDocumentTypeName());
      // A missing maximum size becomes an empty value.
      String maxSizeString =
          requiredAttachment.getMaxSize() == null ? "" : requiredAttachment.getMaxSize()
              .toString();
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_MAX_SIZE, maxSizeString);
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_FILE_TYPES,
          requiredAttachment.getMimeOrFileTypes());
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_REQUIRED_FLAG,
          String.valueOf(requiredAttachment.isRequired()));
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_SUBMITTED_MANUALLY,
          String.valueOf(requiredAttachment.isSubmittedManually()));
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_SUBMIT_METHOD,
          requiredAttachment.getSubmitMethod());

      String userDescription = "";
      String fileName = "";
      String fileSize = "";
      // Manual attachments always keep an empty description, file name and size.
      if (!requiredAttachment.isSubmittedManually()) {
        FileUpload fileUpload = curAttachment.getFileUpload();
        // Same incomplete-upload test as in deliverSubmission; here a warning event is logged
        // against the submission and the three values stay empty.
        if (fileUpload == null || fileUpload.isDeleted()
            || (fileUpload.getFileUploadData() == null)
            || (fileUpload.getFileUploadData().getFileUploadData() == null)) {
          EventLogService eventLogService = ServiceFactory.getEventLogService();
          eventLogService.logWarnEvent(
              "No file data found for attachment " + curAttachment.getId(),
              submission);
        } else {
          userDescription = fileUpload.getDescription();
          fileName = fileUpload.getFileName();
          FileUploadData fileData = fileUpload.getFileUploadData();
          // The size is the byte count of the stored data, e.g. "2048" for a 2048-byte upload.
          fileSize =
              String.valueOf(fileData.getFileUploadData().length);
        }
      }
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_USER_DESCRIPTION,
          userDescription);
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_FILE_NAME,
          fileName);
      XmlUtils.setChildElementValue(newAttachmentElement, ELEMENT_FILE_SIZE,
          fileSize);
    }

    // Only the root element and its children are serialised.
    String xmlString = XmlUtils.toString(document.getDocumentElement());

    Document attachmentsMetadata =
        DocumentUtils.createDocument(xmlString);
    attachmentsMetadata.setAttribute(ATTRIBUTE_FILENAME, "AttachmentMetadata.xml");

    return attachmentsMetadata;
  }
}
