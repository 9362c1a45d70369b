/*
 * Servlet used to exercise a guide-generation process. GET builds the application root URL from
 * the request, connects over EJB transport to the local host, invokes the "Generate Guide" process
 * with fixed customer XML and a guide path, and streams the returned "htmlWrapper" document to the
 * response. POST prints every request header in sorted order and then the raw request body to
 * standard output.
 */
package com.jalvaro.fc.core.servlet;

import com.adobe.idp.Document;
import com.adobe.idp.dsc.DSCException;
import com.adobe.idp.dsc.InvocationRequest;
import com.adobe.idp.dsc.InvocationResponse;
import com.adobe.idp.dsc.clientsdk.ServiceClient;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactoryProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class GuideServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("=============================\n" + this.getClass().getSimpleName() + "#doGet");

		// Start time for the render duration printed after the output is written.
		long start = System.currentTimeMillis();
		
		String serverScheme = request.getScheme();
		String serverPort = Integer.toString(request.getServerPort());
		String contextPath = request.getContextPath();
		
		String serverName;
		String ejbServerName;
		// The local host name is used for the EJB endpoint; the URL host becomes the request's
		// server name whenever the two differ, and both fall back to "localhost" if the lookup
		// throws.
		try {
			InetAddress addr = InetAddress.getLocalHost();
			ejbServerName = addr.getHostName();
			serverName = ejbServerName;
			if (!serverName.equals(request.getServerName())) {
				serverName = request.getServerName();
			}
		} catch (Exception e) {
			serverName = "localhost";
			ejbServerName = "localhost";
		}
		
		String appRoot = serverScheme + "://" + serverName + ":" + serverPort + contextPath;

	    Properties connectionProps = new Properties();
	    // The EJB endpoint is port 1099 on the local host name found above, not the host named in
	    // the request.
	    connectionProps.setProperty(ServiceClientFactoryProperties.DSC_DEFAULT_EJB_ENDPOINT, "jnp://"+ejbServerName+":1099");
	    connectionProps.setProperty("DSC_TRANSPORT_PROTOCOL", "EJB");
	    connectionProps.setProperty("DSC_SERVER_TYPE", "JBoss");
	    connectionProps.setProperty(ServiceClientFactoryProperties.DSC_CREDENTIAL_USERNAME, "administrator");
	    connectionProps.setProperty(ServiceClientFactoryProperties.DSC_CREDENTIAL_PASSWORD, "<password>");
	    
	    ServiceClientFactory factory = ServiceClientFactory.createInstance(connectionProps);
	    ServiceClient myServiceClient = factory.getServiceClient();

		String inputData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><customermodel><SystemProfile>ABC</SystemProfile><Customer><RequestKey>1234567890</RequestKey><ID>0</ID><FirstName>Jane</FirstName><LastName>Sample</LastName></Customer></customermodel>";

		Map params = new HashMap();
		// The guide is pointed at "/test.guide" under the application root just built.
		params.put("targetUrl", appRoot + "/test.guide");
		params.put("guidePath", "/Applications/MyApplication/1.0/CustomerGuide.guide" );
		params.put("data", inputData);
		
		String GUIDES_PROCESS_NAME = "Guides (system)/Processes/Generate Guide";
		// Creating the request is outside the try, so only the invocation and streaming are
		// covered by the DSCException handler.
		InvocationRequest irequest = factory.createInvocationRequest(GUIDES_PROCESS_NAME, "invoke", params, true);
		
		try {
			InvocationResponse iresponse = myServiceClient.invoke(irequest);
			Map outputMap = iresponse.getOutputParameters();
			Document myGuide = (Document) outputMap.get("htmlWrapper");
			ServletOutputStream oOutput = response.getOutputStream();

	        InputStream inputStream = myGuide.getInputStream();
	        
	        try {
	            // Copies in 4096-byte chunks until read returns zero or -1 at end of stream.
	            byte[] data = new byte[4096];
	            int bytesRead = 0;
	            while ((bytesRead = inputStream.read(data)) > 0)
	            {
	                oOutput.write(data, 0, bytesRead);
	            }
	        } finally {
	            // The finally closes both the guide stream and the response stream even when
	            // copying fails part way.
	            IOUtils.closeQuietly(inputStream);
	            IOUtils.closeQuietly(oOutput);
	        }
	        
			System.out.println("Render duration: " + (System.currentTimeMillis() - start) + "ms");
		} catch (DSCException dsce) {
			// DSCException is rethrown unchecked; IOException still propagates through the
			// method's throws clause.
			throw new RuntimeException(dsce);
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		System.out.println("=============================\n" + this.getClass().getSimpleName() + "#doPost");
		
		// A TreeMap keeps header names in String order for printing; getHeader returns only the
		// first value of a repeated header.
		Map headers = new TreeMap();
		Enumeration e = request.getHeaderNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement().toString();
			String value = request.getHeader(name);
			headers.put(name, value);
		}
		Iterator i = headers.keySet().iterator();
		while (i.hasNext()) {
			String name = i.next().toString();
			System.out.println(name + "=" + headers.get(name));
		}
		System.out.println();
		
		InputStream is = request.getInputStream();
		
		byte[] data = IOUtils.toByteArray(is);
		
		IOUtils.closeQuietly(is);

		// The body bytes are decoded with the platform default charset.
		System.out.println(new String(data));
	}
	
}
