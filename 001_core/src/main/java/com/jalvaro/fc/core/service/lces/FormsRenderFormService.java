/*
 * Renders a published form template by invoking a configured LiveCycle orchestration with a map of
 * named input variables and streaming the returned document to the HTTP response. renderForm
 * validates its arguments and configuration, builds the parameter map from the TemplateVersion,
 * the portal context path, the caller's data and the target URL, then invokes the orchestration
 * synchronously and reads its "outFormDoc" output. When the template is a form guide, an
 * ActivityGuideRenderSpec is added, and the request parameter formGuideSWF both relaxes the
 * xmlData requirement and changes how the spec and the streaming call are set up. Timings and
 * sizes go to the RequestLog, and failures are rethrown as ApplicationException with the
 * parameters gathered so far.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.InvocationRequest;
import com.adobe.idp.dsc.InvocationResponse;
import com.adobe.idp.dsc.clientsdk.ServiceClient;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.livecycle.formsservice.client.ActivityGuideRenderSpec;
import com.jalvaro.core.util.ServletUtils;
import com.jalvaro.fc.core.dao.DaoFactory;
import com.jalvaro.fc.core.dao.DeploymentPropertyDao;
import com.jalvaro.fc.core.entity.Client;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.RenderFormService;
import com.jalvaro.fc.core.util.ApplicationException;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Delegates rendering to whatever orchestration getOrchestrationName returns; that orchestration
 * must accept the input variables named below and return outFormDoc.
 */
public class FormsRenderFormService extends BaseLCService implements RenderFormService {
	/**
	 * These constants serve as keys of the invocation input map and of the output lookup, so they
	 * must match the orchestration's variable names exactly.
	 */
	public static final String VAR_CONTEXT_ROOT_URL = "ContextRootUrl";
	public static final String VAR_APPLICATION_WEB_ROOT = "applicationWebRoot";
	public static final String VAR_FORM_TYPE = "formType";
	public static final String VAR_FORM_URL = "formUrl";
	public static final String VAR_IN_DOC_DATA = "inDocData";
	public static final String VAR_OUT_FORM_DOC = "outFormDoc";
	public static final String VAR_TARGET_URL = "targetURL";
	public static final String VAR_READER_EXTEND_FLAG = "readerExtendFlag";
	public static final String VAR_ACTIVITY_GUIDE_RENDER_SPEC = "activityGuideRenderSpec";
	
	/**
	 * Except for xmlData, all arguments and the form's portal must be non-null; xmlData may be
	 * null only when formGuideSWF is requested.
	 */
	@Override
	public void renderForm(TemplateVersion templateVersion, Form form, String xmlData, HttpServletRequest request, 
	        HttpServletResponse response, String targetUrl, RequestLog requestLog) throws ApplicationException {
		Validate.notNull(templateVersion, "Null templateVersion parameter");
		Validate.notNull(form, "Null form parameter");
        Validate.notNull(form.getPortal(), "Null portal parameter");
        Validate.notNull(request, "Null request parameter");
        Validate.notNull(response, "Null response parameter");
        Validate.notNull(targetUrl, "Null targetUrl parameter");
        Validate.notNull(requestLog, "Null requestLog parameter");
		
        // Test if a form guide is being requested as SWF; xmlData is only required otherwise
        boolean formGuideSWF = "true".equalsIgnoreCase(request.getParameter("formGuideSWF"));
        if (!formGuideSWF) {
        	Validate.notNull(xmlData, "Null xmlData parameter");
        }
        
        // Ensure the TemplateVersion has been published before rendering
        if (!TemplateVersion.PUBLISH_STATUS_COMPLETE.equals(templateVersion.getPublishStatus())) {
            String context = "TemplateVersion ID="+templateVersion.getId()+",PublishStatus="+templateVersion.getPublishStatus();
            String userMessage = "TemplateVersion has not published and cannot be rendered";
            String solution = "Ensure the TemplateVersion has been Published";
            ApplicationException ae = new ApplicationException(this.getClass().getSimpleName(), context, userMessage, solution);
			ae.setClient(form.getClient());
			throw ae;
        }

        // ensure the orchestration name has been configured
        String orchestrationName = getOrchestrationName();
        if (StringUtils.isBlank(orchestrationName)) {
            String context = "orchestrationName="+orchestrationName;
            String userMessage = "Service Definition orchestration name has not been configured";
            String solution = "Configure the Service Definition orchestration name";
            ApplicationException ae = new ApplicationException(this.getClass().getSimpleName(), context, userMessage, solution);
			ae.setClient(form.getClient());
			throw ae;
        }

        // Ensure the Live Cycle publish shared folder has been configured
        DeploymentPropertyDao deploymentPropertyDao = DaoFactory.getDeploymentPropertyDao();
        // A null, empty or whitespace-only share stops rendering before any orchestration call is
        // made.
        String sharePath = deploymentPropertyDao.getPropertyValue("Publish Templates Share");
        if (StringUtils.isBlank(sharePath)) {
            String context = "sharePath=null";
            String userMessage = "LiveCycle ES Publish Template Share path has not been configured";
            String solution = "Configure the DeploymentProperty: Publish Templates Share";
            ApplicationException ae = new ApplicationException(this.getClass().getSimpleName(), context, userMessage, solution);
			ae.setClient(form.getClient());
			throw ae;
        }
        
        // Templates are located in the shared folder under a folder named with the TemplateVersion ID.
        if (!sharePath.endsWith("\\") && !sharePath.endsWith("/")) {
            // For example, on a Unix host "/mnt/share" with version ID 42 yields the context root
            // "/mnt/share/42/".
            sharePath += File.separator;
        }
        String contextRoot = sharePath + templateVersion.getId() + File.separator;
        
        long start = System.currentTimeMillis();
		// Filled step by step inside the try block, so the catch block reports the entries set
		// before the failure and prints "null" for the rest.
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			ServiceClientFactory factory = getServiceClientFactory();
			
			// PARAM ContextRootUrl
			params.put(VAR_CONTEXT_ROOT_URL, contextRoot);
			// PARAM formUrl
			params.put(VAR_FORM_URL, templateVersion.getFileName());
			// PARAM formType
			params.put(VAR_FORM_TYPE, templateVersion.getFormType());

			// PARAM inDocData
			if (xmlData != null) {
				// When xmlData is null (the SWF case), inDocData is left out of the map entirely
				// rather than mapped to null.
				Document inDocData = DocumentUtils.createDocument(xmlData);
				params.put(VAR_IN_DOC_DATA, inDocData);
			}
			
			// PARAM targetURL
			params.put(VAR_TARGET_URL, targetUrl);

			// PARAM applicationWebRoot
			String contextPath = form.getPortal().getContextPath();
			// Removes a single trailing slash: "/portal/" becomes "/portal" and "/" becomes an
			// empty string, while "/portal//" keeps one slash.
			if (contextPath.endsWith("/")) contextPath = contextPath.substring(0, contextPath.length()-1);
			params.put(VAR_APPLICATION_WEB_ROOT, contextPath);
			
			// PARAM readerExtendFlag
			params.put(VAR_READER_EXTEND_FLAG, templateVersion.getReaderExtendFlag());
			
			// PARAM activityGuideRenderSpec
			if (templateVersion.isFormGuide()) {
    			// The spec starts with every option off except setGuideAccessible; the SWF request
    			// differs from a normal form-guide request only by the setCB flag below.
    			ActivityGuideRenderSpec activityGuideRenderSpec = new ActivityGuideRenderSpec();
    			activityGuideRenderSpec.setCB(false);
    			activityGuideRenderSpec.setGuideRSL(false);
    			activityGuideRenderSpec.setGuidePDF(false);
    			activityGuideRenderSpec.setGuideAccessible(true);
    			activityGuideRenderSpec.setGuideSubmitAll(false);
    			activityGuideRenderSpec.setInjectFormBridge(false);
    			// Form guide requested as SWF
    			if (formGuideSWF) {
    			    // Applies only to form guides; formGuideSWF has no effect on the spec for
    			    // other templates, though it still changes streaming below.
    			    activityGuideRenderSpec.setCB(true);
    			}
    			params.put(VAR_ACTIVITY_GUIDE_RENDER_SPEC, activityGuideRenderSpec);
			}

			// The final true requests a synchronous invocation, so invoke blocks until the
			// orchestration returns its outputs.
			InvocationRequest invocationRequest = factory.createInvocationRequest(orchestrationName, "invoke", params, true);
			ServiceClient serviceClient = factory.getServiceClient();
			InvocationResponse invocationResponse = serviceClient.invoke(invocationRequest);
			// A result of another type fails this cast with ClassCastException, which the catch
			// block wraps like any other failure.
			Document document = (Document)invocationResponse.getOutputParameter(VAR_OUT_FORM_DOC);
			if (document == null) {
				throw new NullPointerException("InvocationResponse 'outFormDoc' returned null value");
			}
			long sizeKB = document.length()/1024;
			
			byte[] byteArray = DocumentUtils.toByteArray(document);
			requestLog.setFormRenderedLength(byteArray.length);
			
			// Measured after the byte-array copy, so here the render time includes that
			// conversion.
			int renderTime = (int) (System.currentTimeMillis() - start);
			requestLog.setDurationRender(renderTime);
			
			response.setContentType(document.getContentType());
			boolean saveAsAttachment = saveRequestAsAttachment(request);
			ServletUtils.setContentDisposition(request, response, document.getContentType(), templateVersion.getFileName(), saveAsAttachment);
            ServletUtils.setNoCacheHeaders(request, response);

			long clientResponseStart = System.currentTimeMillis();
			// The extra flag is passed as false for SWF form-guide requests and as true for every
			// other render.
			long streamedBytes = ServletUtils.renderByteArray(request, response, byteArray, !formGuideSWF);
			requestLog.setFormStreamedLength((int)streamedBytes);
			int streamTime = (int)(System.currentTimeMillis() - clientResponseStart);
			requestLog.setDurationClientResponse(streamTime);
			
			Object[] args = {templateVersion.getFileName(),sizeKB, renderTime, streamTime};
			String msg = MessageFormat.format("Rendered ''{0}'' ({1} KB) in {2} ms, streamed in {3} ms", args);
			getLogger().info(msg);
		}
		catch (Exception e) {
			StringBuffer context = new StringBuffer();
			context.append("TemplateVersion.Id="+templateVersion.getId());
			// Null-safe because xmlData may legitimately be null for SWF form-guide requests.
			context.append(",XmlData.length="+(xmlData != null ? xmlData.length() : "0"));
			context.append(",ServiceDefinition.ServiceName="+getServiceDefinition().getServiceName());
			if (getServiceDefinition().getConnection() != null) {
    			context.append(",ServiceConnection.Name="+getServiceDefinition().getConnection().getName());
    			context.append(",ServiceConnection.EndpointValue="+getServiceDefinition().getConnection().getEndpointValue());
			}
			context.append(",ContextRootUrl="+params.get(VAR_CONTEXT_ROOT_URL));
			context.append(",formType="+params.get(VAR_FORM_TYPE));
			context.append(",formUrl="+params.get(VAR_FORM_URL));
			context.append(",targetURL="+params.get(VAR_TARGET_URL));
			context.append(",applicationWebRoot="+params.get(VAR_APPLICATION_WEB_ROOT));
			context.append(",readerExtendFlag="+params.get(VAR_READER_EXTEND_FLAG));
			context.append(",activityGuideRenderSpec="+params.get(VAR_ACTIVITY_GUIDE_RENDER_SPEC));
			context.append(",orchestrationName="+orchestrationName);
			context.append(",formName="+form.getFormName());
			
			LCErrorDiagnostics.DiagnosticInfo info = LCErrorDiagnostics.getErrorDiagnosticInfo(e);
			
    		Client client = form.getClient();
    		ApplicationException ae = new ApplicationException("RenderFormService", e, context.toString(), info.getUserMsg(), info.getSolution());
    		ae.setClient(client);
    		ae.setFormXml(xmlData);
			throw ae;
		} 
	}

    /**
     * Returns true only for the exact, case-sensitive renderMode value "file"; a blank, missing or
     * differently cased value gives false.
     */
    private boolean saveRequestAsAttachment(HttpServletRequest request)
    {
        boolean saveAsAttachment = false;
        String renderModeParam = request.getParameter("renderMode");
        if (StringUtils.isNotBlank(renderModeParam) && ("file".equals(renderModeParam))) {
        	saveAsAttachment = true;
        }
        return saveAsAttachment;
    }
}
