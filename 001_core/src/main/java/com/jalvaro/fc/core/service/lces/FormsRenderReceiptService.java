/*
 * Renders receipt PDFs for a form's template version through a LiveCycle ES orchestration, using
 * the template version id as the share folder. renderReceipt is the complete path: it validates
 * inputs and rejects an unpublished version, a blank orchestration name or a missing share path.
 * It then times the remote call, logs output size and duration, and returns the PDF as bytes.
 * getReceiptDocument overrides a base-class hook: it checks only the share path and returns the
 * Document unconverted. Each ApplicationException either method raises carries the form's client,
 * and failures during the call also carry the form XML.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.InvocationRequest;
import com.adobe.idp.dsc.InvocationResponse;
import com.adobe.idp.dsc.clientsdk.ServiceClient;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.jalvaro.fc.core.dao.DaoFactory;
import com.jalvaro.fc.core.dao.DeploymentPropertyDao;
import com.jalvaro.fc.core.entity.Client;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.RenderReceiptService;
import com.jalvaro.fc.core.util.ApplicationException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Holds no instance state beyond constant keys; the orchestration name, service definition, client
 * factory and logger come through inherited getters.
 */
public class FormsRenderReceiptService extends BaseRenderReceiptService implements RenderReceiptService {

    /**
     * Keys of the orchestration's input and output variables, shared by both methods. If
     * VAR_OUT_FORM_DOC does not match the orchestration's output name, the result reads as null
     * and the render fails.
     */
    private static final String VAR_CONTEXT_ROOT_URL = "ContextRootUrl";
    private static final String VAR_FORM_TYPE = "formType";
    private static final String VAR_FORM_URL = "formUrl";
    private static final String VAR_IN_DOC_DATA = "inDocData";
    private static final String VAR_OUT_FORM_DOC = "outFormDoc";

    /**
     * Unlike renderReceipt, this checks neither publish status nor a blank orchestration name, and
     * it accepts a null xmlData. In that case inDocData is omitted and the error context reports a
     * data length of 0.
     */
    @Override
    protected Document getReceiptDocument(TemplateVersion templateVersion, Form form, String xmlData, HttpServletRequest request, HttpServletResponse response, RequestLog requestLog)
    throws ApplicationException {

        // Get The Publish Templates Share deployment property
        DeploymentPropertyDao deploymentPropertyDao = DaoFactory.getDeploymentPropertyDao();
        String sharePath = deploymentPropertyDao.getPropertyValue("Publish Templates Share");
        if (StringUtils.isBlank(sharePath)) {
            String context = "sharePath=null";
            String userMessage = "LiveCycle ES Publish Template Share path has not been configured";
            String solution = "Configure the DeploymentProperty: Publish Templates Share";
            // Each ApplicationException built in this class gets the form's client set before it
            // is thrown.
            ApplicationException ae = new ApplicationException(getClass().getSimpleName(), context, userMessage, solution);
            ae.setClient(form.getClient());
            throw ae;
        }
        // Ensure the share ends with a trailing / so that we can construct the context root url properly.
        if (!sharePath.endsWith("\\") && !sharePath.endsWith("/")) {
            sharePath += java.io.File.separator;
        }
        // Construct the context root url.
        String contextRoot = sharePath + templateVersion.getId() + java.io.File.separator;

        // Call the LiveCycle ES Render Form Service API
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            ServiceClientFactory factory = getServiceClientFactory();
            // Set up input parameters
            params.put(VAR_CONTEXT_ROOT_URL, contextRoot);
            params.put(VAR_FORM_URL, templateVersion.getFileName());
            params.put(VAR_FORM_TYPE, templateVersion.getFormType());
            // Without data the orchestration receives no inDocData entry at all, rather than an
            // entry holding null.
            if (xmlData != null) {
                params.put(VAR_IN_DOC_DATA, DocumentUtils.createDocument(xmlData));
            }

            // Invoke the lares process invoke operation
            InvocationRequest invocationRequest = factory.createInvocationRequest(getOrchestrationName(), "invoke", params, true);
            ServiceClient serviceClient = factory.getServiceClient();
            InvocationResponse invocationResponse = serviceClient.invoke(invocationRequest);


            // Get the resultant rendered PDF Form
            Document document = (Document) invocationResponse.getOutputParameter(VAR_OUT_FORM_DOC);
            // A null output is thrown here so it is reported through the catch below like any
            // other failure.
            if (document == null) throw new NullPointerException("InvocationResponse 'outFormDoc' returned null value");

            return document;

        } catch (Exception e) {
            // Construct a detailed Application Exception for logging and display to user
            StringBuffer context = new StringBuffer();
            context.append("TemplateVersion.Id=" + templateVersion.getId());
            context.append(",XmlData.length=" + (xmlData != null ? xmlData.length() : "0"));
            context.append(",ServiceDefinition.ServiceName=" + getServiceDefinition().getServiceName());
            if (getServiceDefinition().getConnection() != null) {
                context.append(",ServiceConnection.Name=" + getServiceDefinition().getConnection().getName());
                context.append(",ServiceConnection.EndpointValue=" + getServiceDefinition().getConnection().getEndpointValue());
            }
            context.append(",ContextRootUrl=" + params.get(VAR_CONTEXT_ROOT_URL));
            context.append(",formType=" + params.get(VAR_FORM_TYPE));
            context.append(",formUrl=" + params.get(VAR_FORM_URL));
            context.append(",orchestrationName=" + getOrchestrationName());
            context.append(",formName=" + form.getFormName());

            // Work out the error message
            LCErrorDiagnostics.DiagnosticInfo info = LCErrorDiagnostics.getErrorDiagnosticInfo(e);

            // Throw an Application Exception
            Client client = form.getClient();
            ApplicationException ae = new ApplicationException("RenderFormService", e, context.toString(), info.getUserMsg(), info.getSolution());
            ae.setClient(client);
            // The submitted XML travels with the exception, together with the client, so the data
            // that failed to render is kept with the error.
            ae.setFormXml(xmlData);
            throw ae;
        }
    }

    @Override
    public byte[] renderReceipt(TemplateVersion templateVersion, Form form, String xmlData)
    throws ApplicationException {
        // All three arguments are required; Validate throws before any other check. Because
        // xmlData is non-null from here on, this method always sends inDocData and reports a real
        // data length.
        Validate.notNull(templateVersion);
        Validate.notNull(form);
        Validate.notNull(xmlData);

        // Only versions whose publish status equals PUBLISH_STATUS_COMPLETE render; any other
        // status fails before the share path is read.
        if (!TemplateVersion.PUBLISH_STATUS_COMPLETE.equals(templateVersion.getPublishStatus())) {
            String context = "TemplateVersion ID=" + templateVersion.getId() + ",PublishStatus=" + templateVersion.getPublishStatus();
            String userMessage = "TemplateVersion has not published and cannot be rendered";
            String solution = "Ensure the TemplateVersion has been Published";
            ApplicationException ae = new ApplicationException(getClass().getSimpleName(), context, userMessage, solution);
            ae.setClient(form.getClient());
            throw ae;
        }

        // The checked name is reused for the invocation request and the error context, so a blank
        // one fails here with the client attached.
        String orchestrationName = this.getOrchestrationName();
        if (StringUtils.isBlank(orchestrationName)) {
            String context = "orchestrationName=" + orchestrationName;
            String userMessage = "Service Definition orchestration name has not been configured";
            String solution = "Configure the Service Definition orchestration name";
            ApplicationException ae = new ApplicationException(getClass().getSimpleName(), context, userMessage, solution);
            ae.setClient(form.getClient());
            throw ae;
        }

        // Get The Publish Templates Share deployment property
        DeploymentPropertyDao deploymentPropertyDao = DaoFactory.getDeploymentPropertyDao();
        String sharePath = deploymentPropertyDao.getPropertyValue("Publish Templates Share");
        if (StringUtils.isBlank(sharePath)) {
            String context = "sharePath=null";
            String userMessage = "LiveCycle ES Publish Template Share path has not been configured";
            String solution = "Configure the DeploymentProperty: Publish Templates Share";
            ApplicationException ae = new ApplicationException(getClass().getSimpleName(), context, userMessage, solution);
            ae.setClient(form.getClient());
            throw ae;
        }
        // Ensure the share ends with a trailing / so that we can construct the context root url properly.
        if (!sharePath.endsWith("\\") && !sharePath.endsWith("/")) {
            sharePath += java.io.File.separator;
        }
        // Construct the context root url.
        String contextRoot = sharePath + templateVersion.getId() + java.io.File.separator;

        // Timing starts before the client factory is obtained. The logged duration therefore
        // covers setup, parameter building and the remote invocation, but not the later byte
        // conversion.
        long start = System.currentTimeMillis();

        // Call the LiveCycle ES Render Form Service API
        Map<String, Object> params = new HashMap<String, Object>();
        Document document = null;
        try {
            ServiceClientFactory factory = getServiceClientFactory();
            // Set up input parameters
            params.put(VAR_CONTEXT_ROOT_URL, contextRoot);
            params.put(VAR_FORM_URL, templateVersion.getFileName());
            params.put(VAR_FORM_TYPE, templateVersion.getFormType());
            if (xmlData != null) {
                params.put(VAR_IN_DOC_DATA, DocumentUtils.createDocument(xmlData));
            }

            // Invoke the lares process invoke operation
            InvocationRequest invocationRequest = factory.createInvocationRequest(orchestrationName, "invoke", params, true);
            ServiceClient serviceClient = factory.getServiceClient();
            InvocationResponse invocationResponse = serviceClient.invoke(invocationRequest);

            // Get the resultant rendered PDF Form
            document = (Document) invocationResponse.getOutputParameter(VAR_OUT_FORM_DOC);
            if (document == null) throw new NullPointerException("InvocationResponse 'outFormDoc' returned null value");

            // The int cast holds for any duration below 2^31 ms, roughly 24.8 days.
            int duration = (int) (System.currentTimeMillis() - start);
            // The number,integer patterns format with the default locale: a 123456-byte result in
            // 850 ms logs as 123,456 bytes in 850 ms under an English locale.
            String format = "Rendered form receipt {0}, output size {1,number,integer} bytes in {2,number,integer} ms";
            Object[] args = new Object[] { templateVersion.getFileName(), document.length(), duration };
            String msg = MessageFormat.format(format, args);
            getLogger().info(msg);

            // Convert the document to a byte array and return
            return DocumentUtils.toByteArray(document);

        } catch (Exception e) {
            // Construct a detailed Application Exception for logging and display to user
            StringBuffer context = new StringBuffer();
            // Builds the same context as getReceiptDocument, but uses the orchestration name
            // checked at the top of this method.
            context.append("TemplateVersion.Id=" + templateVersion.getId());
            context.append(",XmlData.length=" + (xmlData != null ? xmlData.length() : "0"));
            context.append(",ServiceDefinition.ServiceName=" + getServiceDefinition().getServiceName());
            if (getServiceDefinition().getConnection() != null) {
                context.append(",ServiceConnection.Name=" + getServiceDefinition().getConnection().getName());
                context.append(",ServiceConnection.EndpointValue=" + getServiceDefinition().getConnection().getEndpointValue());
            }
            context.append(",ContextRootUrl=" + params.get(VAR_CONTEXT_ROOT_URL));
            context.append(",formType=" + params.get(VAR_FORM_TYPE));
            context.append(",formUrl=" + params.get(VAR_FORM_URL));
            context.append(",orchestrationName=" + orchestrationName);
            context.append(",formName=" + form.getFormName());

            // Work out the error message
            LCErrorDiagnostics.DiagnosticInfo info = LCErrorDiagnostics.getErrorDiagnosticInfo(e);

            // Throw an Application Exception
            Client client = form.getClient();
            // The original exception is kept as the cause, and the client and form XML are
            // attached before rethrowing.
            ApplicationException ae = new ApplicationException("RenderFormService", e, context.toString(), info.getUserMsg(), info.getSolution());
            ae.setClient(client);
            ae.setFormXml(xmlData);
            throw ae;
        }
    }
}
