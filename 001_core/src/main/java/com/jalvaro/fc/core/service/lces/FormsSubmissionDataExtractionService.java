/*
 * Turns an HTTP form submission into a SubmissionDataBean, choosing the path from the request's
 * content type. XML bodies are parsed and reduced to their submission data. The request log key
 * found in that data loads a RequestLog, and its TemplateVersion decides whether the raw bytes
 * also go through the LiveCycle Forms service. PDF bodies always go through the Forms service. The
 * form data integration client then exports their field data as XML, and embedded attachments,
 * plus optionally the submitted PDF itself, are collected. The Forms service action code selects
 * between submit, validate-with-errors and an ApplicationException, and checked library exceptions
 * are wrapped in ApplicationException with the request's length and type as context.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.dsc.DSCException;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.livecycle.formdataintegration.client.ExportFormDataException;
import com.adobe.livecycle.formdataintegration.client.FormDataIntegrationClient;
import com.adobe.livecycle.formsservice.client.FormsResult;
import com.adobe.livecycle.formsservice.client.FormsServiceClient;
import com.adobe.livecycle.formsservice.client.RenderOptionsSpec;
import com.adobe.livecycle.formsservice.exception.ProcessFormSubmissionException;
import com.jalvaro.core.util.XmlUtils;
import com.jalvaro.fc.core.dao.DaoFactory;
import com.jalvaro.fc.core.dao.DeploymentPropertyDao;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.EmbeddedAttachment;
import com.jalvaro.fc.core.service.SubmissionDataBean;
import com.jalvaro.fc.core.service.SubmissionDataExtractionService;
import com.jalvaro.fc.core.util.ApplicationException;
import com.jalvaro.fc.core.util.FormUtils;
import com.jalvaro.fc.core.util.SubmissionException;
import com.jalvaro.fc.core.util.xml.SystemProfileHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.cayenne.access.DataContext;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FormsSubmissionDataExtractionService extends BaseLCService implements
        SubmissionDataExtractionService {

    /**
     * Name given to every ApplicationException this class raises, so all submission failures share
     * one error title.
     */
    private static final String AE_NAME = "Submission Processing Error";

    // The Form Action codes that come from LiveCycle
    private static final int ACTION_Submit = 0;
    private static final int ACTION_Calculate = 1;
    private static final int ACTION_Validate = 2;
    private static final int ACTION_Next = 3;
    private static final int ACTION_Previous = 4;
    /**
     * Labels are looked up by action code, so their order must match the ACTION_ values 0 to 4;
     * getFormResultActionLabel turns any other code into "Unknown".
     */
    private static final String ACTION_LABELS[] = { "Submit", "Calculate", "Validate", "Next",
            "Previous" };

    /**
     * Dispatches on substrings of the Content-Type header. XML types are tested first, so a header
     * containing both an XML type and the PDF type takes the XML path. A null or unmatched type
     * raises an ApplicationException whose context records length, encoding, method and User-Agent
     * for support diagnosis.
     */
    @Override
    public SubmissionDataBean extractData(final HttpServletRequest request)
            throws ApplicationException {
        Validate.notNull(request, "Null request parameter");
        final String contentType = request.getContentType();
        if (isXmlSubmission(contentType)) {
            return createSubmissionDataFromXml(request);
        } else if (isPdfSubmission(contentType)) {
            return createSubmissionDataFromPdf(request);
        } else {
            final String context = "Content Type: " + contentType + ", Content Length: "
                    + request.getContentLength() + ", Character Encoding: "
                    + request.getCharacterEncoding() + ", Method: " + request.getMethod()
                    + ", User-Agent: " + request.getHeader("User-Agent");
            final String userMsg = "Unknown submission data type. Please report this error to support.";
            throw new ApplicationException(AE_NAME, context, userMsg, null);
        }
    }

    /**
     * Uses contains rather than equals so that parameters after the media type, e.g. "text/xml;
     * charset=UTF-8", still match; a null header is never XML.
     */
    private boolean isXmlSubmission(final String contentType) {
        if (contentType != null) {
            return contentType.contains("application/vnd.adobe.xdp+xml")
                    || contentType.contains("application/xml")
                    || contentType.contains("text/xml");
        } else {
            return false;
        }
    }

    /**
     * Same substring test as isXmlSubmission, for the PDF media type only; a null header gives
     * false.
     */
    private boolean isPdfSubmission(final String contentType) {
        if (contentType != null) {
            return contentType.contains("application/pdf");
        } else {
            return false;
        }
    }

    /**
     * Parses the posted XML, finds the RequestLog named by its system profile, and either returns
     * that XML directly or, when the template version asks for submission validation, runs the
     * same bytes through the Forms service and acts on the returned action code.
     */
    private SubmissionDataBean createSubmissionDataFromXml(final HttpServletRequest request) {

        try {

            // The body is read fully into memory once because it is needed twice: parsed here and,
            // for validating templates, passed again as raw bytes to the Forms service.
            final byte[] requestData = IOUtils.toByteArray(request.getInputStream());
            final org.w3c.dom.Document document = getXMLData(requestData);
            // The system profile inside the submitted data carries the request log key that ties
            // this submission to its earlier render request.
            SystemProfileHelper systemProfile = new SystemProfileHelper(document);
            final String requestLogKey = systemProfile.getRequestLogKey();
            final RequestLog requestLog = DaoFactory.getRequestLogDao().getRequestLogFromKey(
                    requestLogKey);
            // When no RequestLog matches the key the submission is aborted, since the template
            // version, and so the processing mode, cannot be found without it.
            if (requestLog == null) {
                final String msg = "Submission Parsing Error";
                final String context = "request.contentLength=" + request.getContentLength()
                        + ",request.contentType=" + request.getContentType();
                final String userMsg = "Could not determine submission request log key";
                throw new ApplicationException(msg, context, userMsg, null);
            }

            TemplateVersion templateVersion = requestLog.getTemplateVersion();
            // Refetched through the thread's Cayenne DataContext so the validate flag read next
            // comes from the current database state.
            templateVersion = (TemplateVersion) DataContext.getThreadDataContext().refetchObject(
                    templateVersion.getObjectId());
            /*
             * Extra processing for Smartforms, prefills and email based submissions. These
             * submissions need to be processed with the FormsService to extract data and allow
             * server side validations and alternate buttons.
             */
            if (templateVersion.isValidateSubmission()) {
                // The raw posted bytes, not the parsed document, are sent to the Forms service,
                // which reports what the user asked for through its action code.
                final FormsResult formsResult = getFormsResult(request, requestData);
                final short processAction = formsResult.getAction();
                // On Submit the data comes from the Forms service output rather than the posted
                // XML, and is parsed and reduced by the document variant of getXMLData.
                if (processAction == ACTION_Submit) {
                    final com.adobe.idp.Document formOutput = formsResult.getOutputContent();
                    final org.w3c.dom.Document xmlDocument = getXMLData(formOutput);
                    return new SubmissionDataBean(xmlDocument, getFormResultActionLabel(processAction));
                } else if (processAction == ACTION_Validate) {

                    // On Validate the bean holds the originally posted document plus, when the
                    // service returned one, the validation error list serialised to a string; with
                    // no error document validationErrors stays null.
                    final com.adobe.idp.Document validationErrorDocument = formsResult.getValidationErrorsList();
                    String validationErrors = null;
                    if (validationErrorDocument != null) {
                        final InputStream inputStream = validationErrorDocument.getInputStream();
                        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                                .newInstance();
                        final DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                        final org.w3c.dom.Document validationDocument;
                        try {
                            validationDocument = builder.parse(inputStream);
                        } finally {
                            // Closed in finally so the service document's stream is released even
                            // when parsing the error list fails.
                            IOUtils.closeQuietly(inputStream);
                        }
                        validationErrors = XmlUtils.toString(validationDocument);
                    }

                    return new SubmissionDataBean(document,
                            getFormResultActionLabel(processAction), validationErrors);
                } else {
                    // Any other action reaches here; e.g. code 1 puts "FormsResult
                    // Action=1(Calculate)" in the context and "Calculate" in the user message.
                    final String context = "FormsResult Action=" + processAction + "("
                            + getFormResultActionLabel(processAction) + ")";
                    final String userMsg = "Unsupported FormsResult Action: "
                            + getFormResultActionLabel(processAction);
                    throw new ApplicationException(AE_NAME, context, userMsg, null);
                }
            } else {
                // Templates without submission validation skip the Forms service entirely and use
                // the posted XML as parsed above.
                return new SubmissionDataBean(document);
            }

        } catch (final DSCException dsce) {
            // Every catch wraps its checked exception with the same request length and type
            // context; only the user message differs by kind of failure.
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured calling LiveCycle service";
            throw new ApplicationException(AE_NAME, dsce, context, userMsg, null);
        } catch (final ProcessFormSubmissionException pfse) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured processing form submission";
            throw new ApplicationException(AE_NAME, pfse, context, userMsg, null);
        } catch (final ParserConfigurationException pce) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured with parser configuration";
            throw new ApplicationException(AE_NAME, pce, context, userMsg, null);
        } catch (final SAXException saxe) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured with parser submission data";
            throw new ApplicationException(AE_NAME, saxe, context, userMsg, null);
        } catch (final IOException ioe) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured reading submission data";
            throw new ApplicationException(AE_NAME, ioe, context, userMsg, null);
        }
    }

    /**
     * Create the submission data from the PDF smartform, prefilled or from an email based
     * submission. This submission needs to be processed with form services and run any server side
     * validations specified.
     */
    private SubmissionDataBean createSubmissionDataFromPdf(final HttpServletRequest request) {

        try {

            final byte[] requestData = IOUtils.toByteArray(request.getInputStream());
            // Unlike the XML path there is no template check here: every PDF submission is
            // processed by the Forms service before any data is read.
            final FormsResult formsResult = getFormsResult(request, requestData);
            final short processAction = formsResult.getAction();
            // These stay null until the accepted-action branch fills them; validationErrors is
            // only set for Validate.
            Document xmlDocument = null;
            String validationErrors = null;
            List<EmbeddedAttachment> attachmentList = null;

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("FormsResult.action: " + getFormResultActionLabel(processAction));
            }

            // Validate and submit allowed for smartforms
            if (processAction == ACTION_Submit || processAction == ACTION_Validate) {
                // Both accepted actions export the field data from the Forms service's output PDF
                // through the form data integration client, then reduce it with getXMLData.
                final com.adobe.idp.Document pdfOutputDocument = formsResult.getOutputContent();
                final FormDataIntegrationClient dataClient = new FormDataIntegrationClient(
                        getServiceClientFactory());
                final com.adobe.idp.Document resultXML = dataClient.exportData(pdfOutputDocument);
                xmlDocument = getXMLData(resultXML);

                // Handle any attachments if they exist
                final List<com.adobe.idp.Document> fileAttachmentList = formsResult.getAttachments();
                // Created even with no attachments, so the bean always receives a list, possibly
                // empty, on both accepted actions.
                attachmentList = new ArrayList<EmbeddedAttachment>();
                if (fileAttachmentList != null) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug(
                                "Submission has attachments. Count=" + fileAttachmentList.size());
                    }

                    // Attachments are read and size-checked in order; the first one over the limit
                    // stops the loop, and no partial list is returned.
                    for (final com.adobe.idp.Document attachmentDoc : fileAttachmentList) {
                        try {
                            final EmbeddedAttachment attachment = getSubmissionAttachment(
                                    attachmentDoc, true);
                            attachmentList.add(attachment);
                        } catch (final SubmissionException se) {
                            // The already extracted form data is put on the SubmissionException
                            // before rethrowing, so whoever handles the size error still has the
                            // user's entries.
                            se.setFormData(xmlDocument);
                            throw se;
                        }
                    }
                }
                // Add the submitted PDF to the any file attachments
                DeploymentPropertyDao dpDao = DaoFactory.getDeploymentPropertyDao();
                // When this deployment property is true, the output PDF itself is appended last,
                // built with embedded false, so it is named "SmartForm.pdf" and skips the size
                // limit.
                if (dpDao.getPropertyValueBoolean("Enable PDF Submit Attachment Delivery")) {
                    final EmbeddedAttachment attachment = getSubmissionAttachment(pdfOutputDocument, false);
                    attachmentList.add(attachment);
                }

                // The error list is only read for Validate; a Submit result passes
                // validationErrors as null.
                if (processAction == ACTION_Validate) {
                    final com.adobe.idp.Document validationErrorDocument = formsResult.getValidationErrorsList();
                    if (validationErrorDocument != null) {
                        final InputStream inputStream = validationErrorDocument.getInputStream();
                        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                                .newInstance();
                        final DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                        final org.w3c.dom.Document validationDocument;
                        try {
                            validationDocument = builder.parse(inputStream);
                        } finally {
                            IOUtils.closeQuietly(inputStream);
                        }
                        validationErrors = XmlUtils.toString(validationDocument);
                    }
                }

                return new SubmissionDataBean(xmlDocument,
                        getFormResultActionLabel(processAction), attachmentList, validationErrors);

            } else {
                // Only submit and validate actions are supported here
                final String userMsg = "The submission process state is not supported. Please report this error to support";
                // The context records the raw code, e.g. "ProcessState=3" for Next.
                throw new ApplicationException(AE_NAME, "ProcessState=" + processAction, userMsg, null);
            }

        } catch (final DSCException dsce) {
            // Same wrapping as the XML path, plus a case for the data export step failing.
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured calling LiveCycle service";
            throw new ApplicationException(AE_NAME, dsce, context, userMsg, null);
        } catch (final ExportFormDataException exfde) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured extracting form data";
            throw new ApplicationException(AE_NAME, exfde, context, userMsg, null);
        } catch (final ProcessFormSubmissionException pfse) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured processing form submission";
            throw new ApplicationException(AE_NAME, pfse, context, userMsg, null);
        } catch (final ParserConfigurationException pce) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured with parser configuration";
            throw new ApplicationException(AE_NAME, pce, context, userMsg, null);
        } catch (final SAXException saxe) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured with parser submission data";
            throw new ApplicationException(AE_NAME, saxe, context, userMsg, null);
        } catch (final IOException ioe) {
            final String context = "request.contentLength=" + request.getContentLength()
                    + ",request.contentType=" + request.getContentType();
            final String userMsg = "Error occured reading submission data";
            throw new ApplicationException(AE_NAME, ioe, context, userMsg, null);
        }
    }

    /**
     * Passes the submitted request data to the LiveCycle Forms service for processing.
     *
     * @param request the submission request
     * @param requestData the raw submitted data
     * @return the Forms service processing result
     * @throws ProcessFormSubmissionException
     * @throws DSCException
     */
    protected FormsResult getFormsResult(final HttpServletRequest request,
            final byte[] requestData) throws ProcessFormSubmissionException, DSCException {

        // Builds the environment string as '&'-joined pairs, e.g.
        // "HTTP_USER_AGENT=Mozilla/5.0&CONTENT_TYPE=application/pdf&CONTENT_LENGTH=5120". A
        // missing header shows as "null", and an unknown length shows as -1.
        final String contentType = request.getContentType();
        final String userAgent = request.getHeader("User-Agent");
        // The client's locale, e.g. "en_US", is passed through the render options so the Forms
        // service processes the submission under that locale.
        final String locale = request.getLocale().toString();
        final StringBuilder environmentBuilder = new StringBuilder();
        environmentBuilder.append("HTTP_USER_AGENT=" + userAgent + "&");
        environmentBuilder.append("CONTENT_TYPE=" + contentType + "&");
        environmentBuilder.append("CONTENT_LENGTH=" + request.getContentLength());
        final String environmentBuffer = environmentBuilder.toString();
        final RenderOptionsSpec processSpec = new RenderOptionsSpec();
        processSpec.setLocale(locale);

        final ServiceClientFactory factory = getServiceClientFactory();
        final FormsServiceClient formsClient = new FormsServiceClient(factory);

        // The raw bytes are wrapped as a LiveCycle document, the input type processFormSubmission
        // takes.
        final com.adobe.idp.Document formData = DocumentUtils.createDocument(requestData);
        return formsClient.processFormSubmission(formData, environmentBuffer, userAgent,
                processSpec);
    }

    /**
     * Reads a LiveCycle document fully into bytes and wraps it as an EmbeddedAttachment. With
     * embedded true the file name comes from the document's "name" attribute, and files over the
     * "Attachments Max Embedded Size" property are rejected with a SubmissionException. With
     * embedded false the bytes are named "SmartForm.pdf" and flagged true, with no size check. A
     * null stream raises an ApplicationException, and the stream is closed in every case.
     */
    private EmbeddedAttachment getSubmissionAttachment(final com.adobe.idp.Document document, boolean embedded) throws IOException {

        DeploymentPropertyDao dpDao = DaoFactory.getDeploymentPropertyDao();
        // The limit is read in bytes; the KB values below only feed the message.
        final long maxEmbedSize = dpDao.getPropertyValueLong("Attachments Max Embedded Size");

        InputStream inputStream = null;
        try {

            inputStream = document.getInputStream();
            if (inputStream == null) {
                final String context = "Null InputStream extracting embedded PDF attachment";
                final String userMsg = "Error processing submission attachment data.";
                throw new ApplicationException(AE_NAME, context, userMsg, null);
            }
            final byte[] fileBytes = IOUtils.toByteArray(inputStream);

            if (embedded) {
                final Object attribute = document.getAttribute("name");
                final String filename = attribute.toString();
                final String msg = "Located submission file attachment - name=" + filename
                        + " bytes=" + fileBytes.length;
                getLogger().info(msg);

                // Integer division truncates, e.g. a limit of 1,048,576 bytes and a 1,500,000 byte
                // file are reported as 1024 KB and 1464 KB.
                final long maxEmbedSizeKB = maxEmbedSize / 1024;
                final long fileSizeKB = fileBytes.length / 1024;
                // The test uses exact bytes, so a file a few bytes over the limit is rejected even
                // when both KB figures print the same.
                if (fileBytes.length > maxEmbedSize) {
                    final String context = "Attachment Name=" + filename + " Size="
                            + fileBytes.length;
                    // The doubled apostrophes are MessageFormat's escape, so the file name appears
                    // inside literal single quotes.
                    final String pattern = "The file attachment ''{0}'' ({1,number,integer} KB) exceeds the "
                            + "maximum allowable size of {2,number,integer} KB.";
                    final Object[] args = new Object[] { filename, fileSizeKB, maxEmbedSizeKB };
                    final String userMsg = MessageFormat.format(pattern, args);
                    final String solution = "Please resubmit the form with a smaller file attachment.";
                    throw new SubmissionException("MaxAttachmentSizeExceeded", context,
                            userMsg, solution, null, null);
                }

                // Create wrapper class
                return new EmbeddedAttachment(filename, fileBytes, false);

            } else {
                // Create a wrapper class
                return new EmbeddedAttachment("SmartForm.pdf", fileBytes, true);
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

    }

    /**
     * Parses a LiveCycle document's stream into a DOM and hands it to
     * FormUtils.getSubmissionDataDocument to pick out the submission data; the stream is closed
     * even when parsing fails.
     */
    private org.w3c.dom.Document getXMLData(final com.adobe.idp.Document formOutput)
            throws ParserConfigurationException, SAXException, IOException {
        final InputStream formInputStream = new DataInputStream(formOutput.getInputStream());

        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        try {
            final org.w3c.dom.Document xmlDocument = builder.parse(formInputStream);
            return FormUtils.getSubmissionDataDocument(xmlDocument);
        } finally {
            IOUtils.closeQuietly(formInputStream);
        }
    }

    /**
     * Variant for the raw posted XML bytes, parsed with DTD loading and external entities switched
     * off, then reduced by the same FormUtils call.
     */
    private org.w3c.dom.Document getXMLData(final byte[] requestData)
            throws ParserConfigurationException, SAXException, IOException {

        final ByteArrayInputStream inputStream = new ByteArrayInputStream(requestData);

        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // The data comes straight from the client, so external entities must not be resolved
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setExpandEntityReferences(false);
        final DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        // A ByteArrayInputStream holds no external resource, so it is left unclosed.
        final org.w3c.dom.Document xmlDocument = builder.parse(inputStream);
        return FormUtils.getSubmissionDataDocument(xmlDocument);
    }

    /**
     * The bounds check covers codes beyond the table and negative shorts alike; e.g. 7 or -1 both
     * return "Unknown".
     */
    private String getFormResultActionLabel(final short action) {
        if (action >= 0 && action < ACTION_LABELS.length) {
            return ACTION_LABELS[action];
        } else {
            return "Unknown";
        }
    }

}
