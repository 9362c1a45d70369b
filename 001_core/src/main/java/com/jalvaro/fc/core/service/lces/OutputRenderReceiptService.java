/*
 * Renders a receipt to PDF by invoking a remote orchestration through a ServiceClientFactory with
 * three named inputs: a content root URI, the template file name, and the form data XML. The
 * content root URI is built from the "Publish Templates Share" deployment property plus the
 * template version id. Data arriving as an XFA datasets packet is first cut down to its root data
 * element. renderReceipt checks publish status and orchestration name before the call and returns
 * the PDF as bytes, while getReceiptDocument makes the same call and returns the Document itself.
 * Both wrap any failure of the call in an ApplicationException carrying the call context,
 * diagnostic text, client and form XML.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.InvocationRequest;
import com.adobe.idp.dsc.InvocationResponse;
import com.adobe.idp.dsc.clientsdk.ServiceClient;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.jalvaro.core.util.XmlUtils;
import com.jalvaro.fc.core.dao.DeploymentPropertyDao;
import com.jalvaro.fc.core.entity.Client;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.RenderReceiptService;
import com.jalvaro.fc.core.util.ApplicationException;
import com.jalvaro.fc.core.util.FormUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
* Render a Receipt to PDF file format.
* Use the LiveCycle OutputService Orchestration service.
* 
*/
public class OutputRenderReceiptService extends BaseRenderReceiptService implements RenderReceiptService {
	
	/**
	 * Keys of the input map passed to the orchestration, and the name under which the output PDF
	 * is read back from the response.
	 */
	public static final String VAR_IN_CONTENT_ROOT_URI = "inContentRootURI"; 
	public static final String VAR_IN_FORM_NAME = "inFormName";
	public static final String VAR_IN_DATA_XML = "inDataXML";
	public static final String VAR_OUT_PDF_DOCUMENT = "outPDFDocument";

	@Override
	public byte[] renderReceipt(TemplateVersion templateVersion, Form form, String xmlData) throws ApplicationException {
		// Validate.notNull throws IllegalArgumentException; these checks run before the try, so
		// they are not wrapped into ApplicationException.
		Validate.notNull(templateVersion, "Null templateVersion parameter");
		Validate.notNull(form, "Null form parameter");
		Validate.notNull(xmlData, "Null xmlData parameter");
		
		// The constant is on the left so a null publish status fails the check instead of
		// throwing; anything other than complete is refused before any remote call.
		if (!TemplateVersion.PUBLISH_STATUS_COMPLETE.equals(templateVersion.getPublishStatus())) {
			String context = "TemplateVersion ID=" + templateVersion.getId() + ",PublishStatus=" + templateVersion.getPublishStatus();
			String userMessage = "TemplateVersion has not published and cannot be rendered";
			String solution = "Ensure the TemplateVersion has been Published";
			ApplicationException ae = new ApplicationException(this.getClass().getSimpleName(), context, userMessage, solution);
			ae.setClient(form.getClient());
			throw ae;
		}

		// Check orchestration name
		String orchestrationName = getOrchestrationName();
		// A null, empty or whitespace-only orchestration name is rejected here rather than failing
		// inside the remote invocation.
		if (StringUtils.isBlank(orchestrationName)) {
			String context = "orchestrationName="	+ orchestrationName;
			String userMessage = "Service Definition orchestration name has not been configured";
			String solution = "Configure the Service Definition orchestration name";
			ApplicationException ae = new ApplicationException(this.getClass()
					.getSimpleName(), context, userMessage, solution);
			ae.setClient(form.getClient());
			throw ae;
		}

		
		// Computed outside the try, so a missing share path raises its own ApplicationException
		// without the invocation context built in the catch.
		String contentRootURI = getContextRootURI(templateVersion);
		// Reassigned before the try so the catch reports the length of, and attaches, the data
		// that was actually sent.
		xmlData = getRootXmlData(xmlData);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(VAR_IN_CONTENT_ROOT_URI, contentRootURI);
		params.put(VAR_IN_FORM_NAME, templateVersion.getFileName());
		params.put(VAR_IN_DATA_XML, DocumentUtils.createDocument(xmlData));
	
		try {
			ServiceClientFactory factory = getServiceClientFactory();
			InvocationRequest invocationRequest = factory.createInvocationRequest(orchestrationName, "invoke", params, true);
			ServiceClient serviceClient = factory.getServiceClient();
			InvocationResponse invocationResponse = serviceClient.invoke(invocationRequest);
			Document pdfDocument = (Document)invocationResponse.getOutputParameter(VAR_OUT_PDF_DOCUMENT);
			// A missing output parameter is turned into an exception so it goes through the same
			// catch and diagnostics as a failed invocation.
			if  (pdfDocument == null) {
				String msg = "InvocationResponse 'outPDFDocument' returned null value";
				throw new NullPointerException(msg);
			}
			// The guard skips building the message and reading the document length when debug
			// logging is off.
			if (this.getLogger().isDebugEnabled()) {
				String msg = "Rendered PDF receipt for '" + templateVersion.getFileName() + "', size " + pdfDocument.length() + " bytes";
				this.getLogger().debug(msg);
			}
			return DocumentUtils.toByteArray(pdfDocument);
		}
		catch (Exception e) {
			// Every exception from the invocation, including the null-output case above, is
			// wrapped with the service name, connection details when a connection is set, the
			// input values and the form name.
			StringBuffer context = new StringBuffer();
			context.append("TemplateVersion.Id=" + templateVersion.getId());
			context.append(",XmlData.length=" + xmlData.length());
			context.append(",ServiceDefinition.ServiceName=" + this.getServiceDefinition().getServiceName());
			if (this.getServiceDefinition().getConnection() != null) {
				context.append(",ServiceConnection.Name=" + this.getServiceDefinition().getConnection().getName());
				context.append(",ServiceConnection.EndpointValue=" + this.getServiceDefinition().getConnection().getEndpointValue());
			}
			context.append(",inContentRootURI=" + params.get(VAR_IN_CONTENT_ROOT_URI));
			context.append(",inFormName=" + params.get(VAR_IN_FORM_NAME));
			context.append(",orchestrationName=" + orchestrationName);
			context.append(",formName=" + form.getFormName());

			// Diagnostic info supplies the user message and suggested solution for the wrapped
			// exception.
			LCErrorDiagnostics.DiagnosticInfo info = LCErrorDiagnostics.getErrorDiagnosticInfo(e);
			Client client = form.getClient();
			
			ApplicationException ae = new ApplicationException("RenderReceiptService", e, context.toString(), info.getUserMsg(), info.getSolution());
			ae.setClient(client);
			ae.setFormXml(xmlData);
			throw ae;
		}
	}

	/**
	 * Same invocation as renderReceipt but returns the Document without conversion, and does not
	 * check publish status or a blank orchestration name first.
	 */
	@Override
	protected Document getReceiptDocument(TemplateVersion templateVersion, Form form, String xmlData, HttpServletRequest request, HttpServletResponse response, RequestLog requestLog) throws ApplicationException {
		Validate.notNull(templateVersion, "Null templateVersion parameter");
		Validate.notNull(form, "Null form parameter");
		Validate.notNull(xmlData, "Null xmlData parameter");
		Validate.notNull(request, "Null request parameter");
		Validate.notNull(response, "Null response parameter");
		
		String contentRootURI = getContextRootURI(templateVersion);
		xmlData = getRootXmlData(xmlData);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(VAR_IN_CONTENT_ROOT_URI, contentRootURI);
		params.put(VAR_IN_FORM_NAME, templateVersion.getFileName());
		params.put(VAR_IN_DATA_XML, DocumentUtils.createDocument(xmlData));
	
		try {
			ServiceClientFactory factory = getServiceClientFactory();
			InvocationRequest invocationRequest = factory.createInvocationRequest(getOrchestrationName(), "invoke", params, true);
			ServiceClient serviceClient = factory.getServiceClient();
			InvocationResponse invocationResponse = serviceClient.invoke(invocationRequest);
			Document pdfDocument = (Document)invocationResponse.getOutputParameter(VAR_OUT_PDF_DOCUMENT);
			if  (pdfDocument == null) {
				String msg = "InvocationResponse 'outPDFDocument' returned null value";
				throw new NullPointerException(msg);
			}
			return pdfDocument;
		}
		catch (Exception e) {
			StringBuffer context = new StringBuffer();
			context.append("TemplateVersion.Id=" + templateVersion.getId());
			context.append(",XmlData.length=" + xmlData.length());
			context.append(",ServiceDefinition.ServiceName=" + this.getServiceDefinition().getServiceName());
			
			if (this.getServiceDefinition().getConnection() != null) {
				context.append(",ServiceDefinition.ServiceName=" + this.getServiceDefinition().getServiceName());
				context.append(",ServiceConnection.Name=" + this.getServiceDefinition().getConnection().getName());
				context.append(",ServiceConnection.EndpointValue=" + this.getServiceDefinition().getConnection().getEndpointValue());
			}
			context.append(",inContentRootURI=" + params.get(VAR_IN_CONTENT_ROOT_URI));
			context.append(",inFormName=" + params.get(VAR_IN_FORM_NAME));
			context.append(",orchestrationName=" + getOrchestrationName());
			context.append(",formName=" + form.getFormName());

			LCErrorDiagnostics.DiagnosticInfo info = LCErrorDiagnostics.getErrorDiagnosticInfo(e);
			Client client = form.getClient();
			
			ApplicationException ae = new ApplicationException("RenderReceiptService", e, context.toString(), info.getUserMsg(), info.getSolution());
			ae.setClient(client);
			ae.setFormXml(xmlData);
			throw ae;
		}
	}

	/**
	 * Returns the sharePath/contextRootURI, i.e. the configured share path
	 * followed by the template version id and a trailing separator.
	 * 
	 * Notice it does not include the template version FileName (a dir path unique to this template version)
	 * You can append the TemplateVersion.FileName if you wish.
	 * 
	 * @param templateVersion the template version to resolve the path for
	 * @return the content root URI of the template version
	 */
	private String getContextRootURI(TemplateVersion templateVersion) {
		// The share root comes from the "Publish Templates Share" deployment property; a blank
		// value stops the render with an ApplicationException.
		DeploymentPropertyDao deploymentPropertyDao = new DeploymentPropertyDao();
		String sharePath = deploymentPropertyDao.getPropertyValue("Publish Templates Share");
		if (StringUtils.isBlank(sharePath)) {
			String context = "sharePath=null";
			String userMessage = "LiveCycle ES Publish Template Share path has not been configured";
			String solution = "Configure the DeploymentProperty: Publish Templates Share";
			throw new ApplicationException(this.getClass().getSimpleName(), context, userMessage, solution);
		}
    	
		// A separator is added only when the path does not already end in one, so for example
		// "/data/share" with template version id 42 on a host whose separator is "/" becomes
		// "/data/share/42/".
		if (!sharePath.endsWith("\\") && !sharePath.endsWith("/")) {
			sharePath = sharePath + File.separator;
		}
		sharePath = sharePath + templateVersion.getId() + File.separator;
		return sharePath;
	}
	
	private String getRootXmlData(String xmlData) {
		// Only text containing an XFA datasets element is parsed; FormUtils picks the root data
		// element, which is serialised back to a string, and any other XML is returned unchanged.
		if (xmlData.contains("<xfa:datasets")) {
			org.w3c.dom.Document document = XmlUtils.parseDocumentFromString(xmlData);
			org.w3c.dom.Element dataElement = FormUtils.getRootDataElement(document);
			xmlData = XmlUtils.toString(dataElement);
		}		
		return xmlData;
	}
	
	
}
