/*
 * Renders a published offline submission form to PDF through a LiveCycle ES orchestration and
 * streams the bytes straight into the HTTP response. renderOfflineSubmissionForm checks its
 * inputs, the form's publish status, the orchestration name and the template share path, in that
 * order. It then builds the parameter map, invokes the orchestration's invoke operation and writes
 * the returned outFormDoc with content-type, disposition and no-cache headers.
 * getApplicationWebRoot supplies the applicationWebRoot parameter. Configuration problems throw
 * ApplicationException before any remote call, and failures during the call are rewrapped with a
 * diagnostic context string.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.InvocationRequest;
import com.adobe.idp.dsc.InvocationResponse;
import com.adobe.idp.dsc.clientsdk.ServiceClient;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.livecycle.formsservice.exception.RenderFormException;
import com.jalvaro.core.util.ServletUtils;
import com.jalvaro.fc.core.dao.DaoFactory;
import com.jalvaro.fc.core.dao.DeploymentPropertyDao;
import com.jalvaro.fc.core.entity.OfflineSubmissionForm;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.RenderOfflineSubmissionFormService;
import com.jalvaro.fc.core.util.ApplicationException;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Keeps no fields of its own; the orchestration name, service definition and client factory are
 * reached through inherited getters, so each render call is independent.
 */
public class FormsRenderOfflineSubmissionFormService extends BaseLCService implements RenderOfflineSubmissionFormService {

    /**
     * @see com.jalvaro.fc.core.service.RenderOfflineSubmissionFormService#renderOfflineSubmissionForm(com.jalvaro.fc.core.entity.OfflineSubmissionForm,
     * java.lang.String,
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void renderOfflineSubmissionForm(OfflineSubmissionForm offlineSubmissionForm,
                                            String xmlData, HttpServletRequest request, HttpServletResponse response)
                    throws ApplicationException {
        Validate.notNull(offlineSubmissionForm, "Null offlineSubmissionForm parameter");
        Validate.notNull(xmlData, "Null xmlData parameter");
        Validate.notNull(request, "Null request parameter");
        Validate.notNull(response, "Null response parameter");

        // Only a form whose status equals PUBLISH_STATUS_COMPLETE renders; any other status is
        // refused before configuration is read or the remote service is contacted.
        if (!TemplateVersion.PUBLISH_STATUS_COMPLETE.equals(offlineSubmissionForm.getPublishStatus())) {
            String context = "Offline Submission Form ID=" + offlineSubmissionForm.getId()
                    + ",PublishStatus=" + offlineSubmissionForm.getPublishStatus();
            String userMessage = "Offline Submission Form has not been published and cannot be rendered";
            String solution = "Ensure the Offline Submission Form has been published";
            throw new ApplicationException(getClass().getSimpleName(), context, userMessage, solution);
        }

        String orchestrationName = this.getOrchestrationName();
        // Blank covers null, empty and whitespace-only names; this name becomes the service name
        // of the invocation request below.
        if (StringUtils.isBlank(orchestrationName)) {
            String context = "orchestrationName=" + orchestrationName;
            String userMessage = "Service Definition orchestration name has not been configured";
            String solution = "Configure the Service Definition orchestration name";
            throw new ApplicationException(getClass().getSimpleName(), context, userMessage, solution);
        }

        // Get the Share/ContextRootURL where LC ES can fetch the template file.
        DeploymentPropertyDao deploymentPropertyDao = DaoFactory.getDeploymentPropertyDao();
        String sharePath = deploymentPropertyDao.getPropertyValue("Publish Templates Share");
        if (StringUtils.isBlank(sharePath)) {
            String context = "sharePath=null";
            String userMessage = "LiveCycle ES Publish Template Share path has not been configured";
            String solution = "Configure the DeploymentProperty: Publish Templates Share";
            throw new ApplicationException(getClass().getSimpleName(), context, userMessage, solution);
        }
        // Ensure the share ends with a trailing / so that we can construct the context root url properly.
        if (!sharePath.endsWith("\\") && !sharePath.endsWith("/")) {
            sharePath += java.io.File.separator;
        }
        // Each offline submission form gets its own folder named osf_ plus its id: with the share
        // above and id 42 the context root is /data/share/osf_42/.
        String contextRoot = sharePath + "osf_" + offlineSubmissionForm.getId() + java.io.File.separator;

        // Call the LiveCycle ES Render Form Service API
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            ServiceClientFactory factory = getServiceClientFactory();

            // Set up input parameters
            params.put("ContextRootUrl", contextRoot);
            params.put("formUrl", offlineSubmissionForm.getTemplateFileName());
            params.put("formType", TemplateVersion.FORM_TYPE_DYNAMIC_XML_FORM);
            // The XML string is wrapped as a Document and passed as the form data, alongside a
            // fixed form type, submit target path, web root and Reader extension flag.
            params.put("inDocData", DocumentUtils.createDocument(xmlData));
            params.put("targetURL", "/servlet/SubmissionServlet");
            params.put("applicationWebRoot", getApplicationWebRoot(request));
            params.put("readerExtendFlag", Boolean.TRUE);

            // Invoke the lares process invoke operation
            InvocationRequest invocationRequest = factory.createInvocationRequest(orchestrationName, "invoke", params, true);
            ServiceClient serviceClient = factory.getServiceClient();
            InvocationResponse invocationResponse = serviceClient.invoke(invocationRequest);

            // Get the resultant rendered PDF Form
            Document document = (Document) invocationResponse.getOutputParameter("outFormDoc");
            // A missing output is thrown here so that it goes through the same catch and reaches
            // the caller as an ApplicationException.
            if (document == null) throw new NullPointerException("InvocationResponse 'outFormDoc' returned null value");
            byte[] byteArray = DocumentUtils.toByteArray(document);

            response.setContentType(document.getContentType());
            boolean saveAsAttachment = false;
            // if renderMode=file will set the Content-Disposition header so browser prompts save to file dialog
            String renderModeParam = request.getParameter("renderMode");
            // Only the exact value file sets saveAsAttachment; any other or absent renderMode
            // leaves it false.
            if (StringUtils.isNotBlank(renderModeParam) && "file".equals(renderModeParam)) {
                saveAsAttachment = true;
            }
            // save use the OSF name as filename.
            ServletUtils.setContentDisposition(request, response, document.getContentType(), offlineSubmissionForm.getTemplateFileName(),
                            saveAsAttachment);
            ServletUtils.setNoCacheHeaders(request, response);
            ServletUtils.renderByteArray(request, response, byteArray);

        } catch (Exception e) {

            // Any failure in the try lands here, including one raised while writing the response.
            // The context lists the form, data length, service connection and every parameter for
            // diagnosis.
            StringBuffer context = new StringBuffer();
            context.append("OfflineSubmissionForm.Id=" + offlineSubmissionForm.getId());
            context.append(",XmlData.length=" + xmlData.length());
            context.append(",ServiceDefinition.ServiceName=" + this.getServiceDefinition().getServiceName());
            if (this.getServiceDefinition().getConnection() != null) {
                context.append(",ServiceConnection.Name=" + this.getServiceDefinition().getConnection().getName());
                context.append(",ServiceConnection.EndpointValue=" + this.getServiceDefinition().getConnection().getEndpointValue());
            }
            context.append(",ContextRootUrl=" + params.get("ContextRootUrl"));
            context.append(",formType=" + params.get("formType"));
            context.append(",formUrl=" + params.get("formUrl"));
            context.append(",targetURL=" + params.get("targetURL"));
            context.append(",applicationWebRoot=" + params.get("applicationWebRoot"));
            context.append(",readerExtendFlag=" + params.get("readerExtendFlag"));
            context.append(",orchestrationName=" + orchestrationName);

            String msg = "Unknown error occured: " + e.getMessage();
            String solution = null;
            // Classification looks only at e's direct cause. A NameNotFoundException points at the
            // service connection, and a RenderFormException starting with Failed to load
            // TemplateStream points at share configuration. Anything else keeps the generic
            // message with a null solution.
            Throwable cause = e.getCause();
            if (cause instanceof NameNotFoundException) {
                msg = "EJB Lookup error: " + e.getMessage();
                solution = "Please check ServiceConnnection details";
            } else if (cause instanceof RenderFormException) {
                // templateStream (SourceStream) likely to be a URI
                // we havent configured Deployment in the lc server to share the docs
                String message = cause.getMessage();
                if (message != null && message.startsWith("Failed to load TemplateStream")) {
                    msg = "Offline Submission Form publishing configuration error: " + message;
                    solution = "Ensure LC ES is configured to access published offline submission forms. "
                            + "See DeploymentProperties Publish Templates Share and Publish Templates Directory";
                }
            }
            // The original exception is passed along as the cause.
            throw new ApplicationException("RenderFormService", e, context.toString(), msg, solution);
        }
    }


    /**
     * Appends the servlet context path to the Context deployment property: a Context of X and a
     * path of /fc give X/fc. A missing property yields the text null in front of the path.
     */
    private String getApplicationWebRoot(HttpServletRequest request) {
        // Get the Context setting
        DeploymentPropertyDao deploymentPropertyDao = new DeploymentPropertyDao();
        String context = deploymentPropertyDao.getPropertyValue("Context");
        return context + request.getContextPath();
    }
}
