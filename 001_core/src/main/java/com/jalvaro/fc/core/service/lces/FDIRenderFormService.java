/*
 * Renders a published form template by merging caller-supplied XML data into the template PDF with
 * the LiveCycle Form Data Integration client, then streaming the merged document back through the
 * HTTP response. renderForm first validates its arguments, the template's publish status and the
 * configured publish share. It then builds the template path from the share, the TemplateVersion
 * ID and the file name. getXDPModel wraps the caller's XML in an XFA datasets envelope before the
 * import. Render and stream timings and sizes are written to the RequestLog, and any failure
 * inside the render block is rethrown as an ApplicationException that carries diagnostic context
 * and the form XML.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.livecycle.formdataintegration.client.FormDataIntegrationClient;
import com.jalvaro.core.util.ServletUtils;
import com.jalvaro.core.util.XmlUtils;
import com.jalvaro.fc.core.dao.DaoFactory;
import com.jalvaro.fc.core.dao.DeploymentPropertyDao;
import com.jalvaro.fc.core.entity.Client;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.RenderFormService;
import com.jalvaro.fc.core.util.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Performs the data merge in-process through FormDataIntegrationClient, built from the
 * ServiceClientFactory inherited from BaseLCService, rather than through a named orchestration.
 */
public class FDIRenderFormService extends BaseLCService implements RenderFormService {
	public static final String VAR_CONTEXT_ROOT_URL = "ContextRootUrl";
	public static final String VAR_APPLICATION_WEB_ROOT = "applicationWebRoot";
	public static final String VAR_FORM_TYPE = "formType";
	public static final String VAR_FORM_URL = "formUrl";
	public static final String VAR_IN_DOC_DATA = "inDocData";
	public static final String VAR_OUT_FORM_DOC = "outFormDoc";
	public static final String VAR_TARGET_URL = "targetURL";
	public static final String VAR_READER_EXTEND_FLAG = "readerExtendFlag";
	
	/**
	 * XFA datasets envelope that getXDPModel fills; there must be no whitespace between
	 * xfa:datasets and xfa:data, because getXDPModel takes the first child node as the xfa:data
	 * element.
	 */
	static final String XDP_XML_DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
			"<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data/></xfa:datasets>";
	
	@Override
	public void renderForm(TemplateVersion templateVersion, Form form, String xmlData, HttpServletRequest request, 
	        HttpServletResponse response, String targetUrl, RequestLog requestLog) throws ApplicationException {
		// Validate throws IllegalArgumentException before any work is done, and these exceptions
		// propagate unwrapped because they sit outside the try block.
		Validate.notNull(templateVersion, "Null templateVersion parameter");
		Validate.notNull(form, "Null form parameter");
        Validate.notNull(form.getPortal(), "Null portal parameter");
		Validate.notNull(xmlData, "Null xmlData parameter");
        Validate.notNull(request, "Null request parameter");
        Validate.notNull(response, "Null response parameter");
        Validate.notNull(targetUrl, "Null targetUrl parameter");
        Validate.notNull(requestLog, "Null requestLog parameter");
		
        // Ensure the TemplateVersion has been published before rendering
        if (!TemplateVersion.PUBLISH_STATUS_COMPLETE.equals(templateVersion.getPublishStatus())) {
            String context = "TemplateVersion ID="+templateVersion.getId()+",PublishStatus="+templateVersion.getPublishStatus();
            String userMessage = "TemplateVersion has not published and cannot be rendered";
            String solution = "Ensure the TemplateVersion has been Published";
            ApplicationException ae = new ApplicationException(this.getClass().getSimpleName(), context, userMessage, solution);
			ae.setClient(form.getClient());
			throw ae;
        }

        // Ensure the Live Cycle publish shared folder has been configured
        DeploymentPropertyDao deploymentPropertyDao = DaoFactory.getDeploymentPropertyDao();
        // A null, empty or whitespace-only value counts as unconfigured and stops rendering before
        // any file is opened.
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
            // Adds a separator only when the share has no trailing slash of either kind; for
            // example, "/mnt/share" and version ID 42 give the context root "/mnt/share/42/", and
            // file name "form.pdf" then gives "/mnt/share/42/form.pdf".
            sharePath += File.separator;
        }
        String contextRoot = sharePath + templateVersion.getId() + File.separator;
        
        // Timing starts before the template file is opened, so renderTime covers the file read,
        // XDP building and the importData call.
        long start = System.currentTimeMillis();
		Map<String, Object> params = new HashMap<String, Object>();
		InputStream pdfInputStream = null;
		try {
			ServiceClientFactory factory = getServiceClientFactory();
			FormDataIntegrationClient dataClient = new FormDataIntegrationClient(factory);
			
			String fileName = contextRoot + templateVersion.getFileName();
			
			//Creating InputStream object.
			pdfInputStream = new FileInputStream(fileName);
			
			// The FileInputStream is held in pdfInputStream so the finally block can close it
			// whether the import succeeds or fails.
			Document inputPDF = new Document(pdfInputStream);
			
			// Malformed xmlData fails here during parsing and is reported through the catch block
			// below like any other render failure.
			byte[] xdpData = getXDPModel(xmlData).getBytes("UTF-8");
			InputStream dataInput = new ByteArrayInputStream(xdpData);
			
			Document inputDataFile = new Document(dataInput);
			
			// Merges the XDP data into the PDF's form fields and returns the filled document.
			Document document = dataClient.importData(inputPDF, inputDataFile);
			
			// Throwing here lets the catch block turn a missing result into the same
			// ApplicationException path as any service error.
			if (document == null) {
				throw new NullPointerException("InvocationResponse 'outFormDoc' returned null value");
			}
			// Integer division truncates, so a 1,536-byte result is logged as 1 KB and anything
			// under 1,024 bytes as 0 KB.
			long sizeKB = document.length()/1024;           
			// Unlike the timing in the orchestration-based renderer, this duration is taken before
			// the document is copied to a byte array.
			int renderTime = (int) (System.currentTimeMillis() - start);
			requestLog.setDurationRender(renderTime);
			
			byte[] byteArray = DocumentUtils.toByteArray(document);
			requestLog.setFormRenderedLength(byteArray.length);
			
			response.setContentType(document.getContentType());
			boolean saveAsAttachment = false;
			// Only the exact, case-sensitive value "file" makes the response an attachment;
			// "FILE", other values or a missing parameter leave it inline.
			String renderModeParam = request.getParameter("renderMode");
			if (StringUtils.isNotBlank(renderModeParam) && ("file".equals(renderModeParam))) {
				saveAsAttachment = true;
			}
			ServletUtils.setContentDisposition(request, response, document.getContentType(), templateVersion.getFileName(), saveAsAttachment);
            ServletUtils.setNoCacheHeaders(request, response);

			long clientResponseStart = System.currentTimeMillis();
			// The byte count actually written to the client is logged separately from the rendered
			// length, so the two can be compared.
			long streamedBytes = ServletUtils.renderByteArray(request, response, byteArray);
			requestLog.setFormStreamedLength((int)streamedBytes);
			int streamTime = (int)(System.currentTimeMillis() - clientResponseStart);
			requestLog.setDurationClientResponse(streamTime);
			
			Object[] args = {templateVersion.getFileName(),sizeKB, renderTime, streamTime};
			// The doubled single quotes print literal quotes around the file name; with args
			// form.pdf, 1, 1234, 56 an English locale gives "Rendered 'form.pdf' (1 KB) in 1,234
			// ms, streamed in 56 ms".
			String msg = MessageFormat.format("Rendered ''{0}'' ({1} KB) in {2} ms, streamed in {3} ms", args);
			getLogger().info(msg);
		}
		catch (Exception e) {
			StringBuffer context = new StringBuffer();
			context.append("TemplateVersion.Id="+templateVersion.getId());
			context.append(",XmlData.length="+xmlData.length());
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
			context.append(",formName="+form.getFormName());
			
			// Maps the caught exception to the user message and suggested solution that are
			// carried by the ApplicationException.
			LCErrorDiagnostics.DiagnosticInfo info = LCErrorDiagnostics.getErrorDiagnosticInfo(e);
			
    		Client client = form.getClient();
    		ApplicationException ae = new ApplicationException("RenderFormService", e, context.toString(), info.getUserMsg(), info.getSolution());
    		ae.setClient(client);
    		// Attaching the submitted XML keeps the data that failed to render available to
    		// whoever handles the exception.
    		ae.setFormXml(xmlData);
			throw ae;
		} finally {
			// closeQuietly accepts null, which covers the case where FileInputStream failed before
			// the stream was assigned, and it suppresses close errors so they cannot mask the
			// original exception.
			IOUtils.closeQuietly(pdfInputStream);
		}
	}
	
	/**
	 * Nests the seed's root element under xfa:data. For example, "<form><name>A</name></form>"
	 * becomes xfa:datasets > xfa:data > form > name.
	 */
	private String getXDPModel(String seedXML)
	{
		org.w3c.dom.Document seedDocument = XmlUtils.parseDocumentFromString(seedXML);
		org.w3c.dom.Document xdpDocument  = XmlUtils.parseDocumentFromString(XDP_XML_DATA);
		
		// Only the seed's root element is taken, so any prolog such as the XML declaration or
		// comments outside the root is left out of the envelope.
		Element seedData = seedDocument.getDocumentElement();
		Element datasetsElm = xdpDocument.getDocumentElement();

		//get xfa:data within datasets element
		Element dataElm = (Element) datasetsElm.getFirstChild();

		//Import seed xml doc into xdpDocument 
		Node seedDataCopy = xdpDocument.importNode(seedData, true);

		//insert the imported node
		dataElm.appendChild(seedDataCopy);
		
		// The serialized envelope is returned as a string and encoded to UTF-8 bytes by
		// renderForm.
		return XmlUtils.toString(xdpDocument); 
	}
}
