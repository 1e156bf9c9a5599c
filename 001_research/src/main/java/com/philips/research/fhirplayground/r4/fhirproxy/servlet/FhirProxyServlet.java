/*
 * Serves FHIR requests under /fhirservlet by passing each GET, POST and PUT, with its request and
 * response, straight to one ServletHelper. That helper is built once in the constructor and shared
 * by all calls. The constructors differ only in what the helper starts from: a server URL or an
 * existing client, with the default or a given base path. Other HTTP methods keep HttpServlet's
 * default handling.
 */
package com.philips.research.fhirplayground.r4.fhirproxy.servlet;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.philips.research.fhirplayground.r4.fhirproxy.client.IFhirProxyGenericClient;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;

/**
 * Servlet to handle basic FHIR operations
 */
@CrossOrigin(origins = "*")
@WebServlet(urlPatterns = { "/fhirservlet/*" })
public class FhirProxyServlet extends HttpServlet {

    // Same prefix as the servlet's URL pattern; the Spring-built constructor uses it as the base
    // path.
    public static final String base = "/fhirservlet";

    private final ServletHelper servletHelper;

    @Autowired
    public FhirProxyServlet(@Value("${proxy.fhirserver.url}") String fhirServerUrl) {
      this.servletHelper = new ServletHelper(fhirServerUrl, base);
    }

    // Lets callers that mount the servlet elsewhere pass their own base path.
    public FhirProxyServlet(String fhirServerUrl, String base) {
      this.servletHelper = new ServletHelper(fhirServerUrl, base);
    }

    public FhirProxyServlet(IFhirProxyGenericClient client, String base) {
      this.servletHelper = new ServletHelper(client, base);
    }

    public FhirProxyServlet(IGenericClient client, String base) {
      this.servletHelper = new ServletHelper(client, base);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
      servletHelper.doGet(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
      servletHelper.doPost(req, resp);
    }

    @Override
    public void doPut(HttpServletRequest req, HttpServletResponse resp) {
      servletHelper.doPut(req, resp);
    }

    // Gives subclasses the same helper the request methods use.
    protected ServletHelper getServeletHelper() {
      return servletHelper;
    }
}
