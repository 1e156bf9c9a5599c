package com.philips.research.fhirplayground.r4.fhirproxy.servlet;

import com.philips.research.fhirplayground.r4.fhirproxy.common.FhirProxyException;
import com.philips.research.fhirplayground.r4.fhirproxy.common.OurCtx;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * A single request received by the FHIR Proxy.
 * Responsible for url and body parsing.
 * Any processing logic should happen in the servlet
 */
public class FhirRequest {
  private HttpServletResponse response = null;
  private String token = null;
  private String method = "unknown";
  private IBaseResource bodyResource = null;
  private String resourceId;
  private String resourceType;
  private String operationName;
  private Map<String, List<String>> queryMap;
  private boolean wellknown = false;
  private String wellknownConfiguration = "";
  private HttpServletRequest request;
  private boolean search = false;

  /**
   * Constructs the request according to the provided url
   * @param theUrl -
   * @throws FhirProxyException thrown when the url cannot be processed
   */
  public FhirRequest(String theUrl) throws FhirProxyException {
    // No base URL and no servlet request here, so method stays "unknown", isMetadataCall() is
    // false and there is no token or body.
    String requestUriStr = theUrl;
    String queryStr = "";
    if (theUrl.contains("?")) {
      requestUriStr = theUrl.substring(0, theUrl.indexOf("?"));
      queryStr = theUrl.substring(theUrl.indexOf("?") + 1);
      processUrls("", requestUriStr, queryStr);
    } else
      processUrls("", requestUriStr, queryStr);
  }

  /**
   * Constructs the request according to the provided url
   * @param baseUrl -
   * @param request - the incoming request
   * @param response - the Servlet response object, so we can interact with the output
   * @throws FhirProxyException thrown when the url does not start with the base url or the body cannot be read
   */
  public FhirRequest(String baseUrl, HttpServletRequest request, HttpServletResponse response) throws FhirProxyException {
    this.response = response;
    this.request = request;
    String requestUriStr = request.getRequestURI();
    String queryStr = request.getQueryString();
    method = request.getMethod();
    processUrls(baseUrl, requestUriStr, queryStr);
    // Parsing the URL first matters: the switch below reads resourceId, which processUrls sets.
    token = getToken(request);
    // URL based search operations are parameters as GETs, but URL based search operations can be parameters POSTed
    switch (method) {
      // Without a resource id, it's a search request
      case "GET":
        // A type-level operation such as "Patient/$x" also leaves resourceId null, so it counts as
        // a search too.
        search = getResourceId() == null;
        break;

      case "POST":
        // The content type must equal the form type exactly; a suffix such as "; charset=UTF-8",
        // or no content type, makes this a body-resource POST instead.
        search = (getResourceId() != null
            && resourceId.equals("_search")
            && "application/x-www-form-urlencoded".equals(request.getContentType()));

        // POST is a bit complicated, it can also be used for search operations where the
        // parameters are in the POST body, not query string.
        if (search) {
          // The form body is read through getParameterMap, so the reader is left untouched; the
          // parameters replace the map parsed from the URL.
          updateQueryMapFromBody(request);
        } else {
          bodyResource = getBodyResource(request);
        }
        break;
      case "PUT":
        bodyResource = getBodyResource(request);
        break;
    }
  }

  /**
   * For posted searches, which are treated as GETs but with the parameters in the body
   * @param request whose body might have search parameters
   */
  private void updateQueryMapFromBody(HttpServletRequest request) {
    Map<String, String[]> postedMap = request.getParameterMap();
    if (postedMap != null) {
      // Left as the URL-parsed map when the servlet returns no parameter map, so queryMap is never
      // null.
      queryMap = new HashMap<>();
      postedMap.entrySet().forEach(stringEntry -> queryMap.put(stringEntry.getKey(), Arrays.asList(stringEntry.getValue())));
    }
  }

  private static String getToken(HttpServletRequest request) {
    String token = null;
    String authHeader = request.getHeader("Authorization");
    if ((authHeader != null) && (authHeader.startsWith("Bearer ")))
      token = authHeader.substring(6).strip();
    return token;
  }

  /**
   * Creates a resource associated with the body of the request
   * @param request - the request, containing a JSON or XML FHIR resource in the body
   * @return a resource object
   * @throws FhirProxyException - thrown if the body cannot be read
   */
  private IBaseResource getBodyResource(HttpServletRequest request) throws FhirProxyException {
    // The whole body is read into memory in 128-char chunks before parsing.
    BufferedReader bufferedReader = null;

    var sb = new StringBuffer();

    try {
      bufferedReader = request.getReader();
      char[] charBuffer = new char[128];
      int bytesRead;
      while ((bytesRead = bufferedReader.read(charBuffer)) != -1) {
        sb.append(charBuffer, 0, bytesRead);
      }
    } catch (IOException ex) {
      throw new FhirProxyException(ex);
    } finally {
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (IOException ex) {
          // A failure while closing is also reported as FhirProxyException, even after a
          // successful read.
          throw new FhirProxyException(ex);
        }
      }
    }
    String bodyStr = sb.toString();
    // A missing content type means JSON, as for the reply.
    String contentType = Objects.toString(request.getContentType(), "application/fhir+json");
    IBaseResource bodyResource = null;
    // Prefix matching lets types with parameters, such as "application/fhir+json; charset=UTF-8",
    // through; any other type leaves the body resource null.
    if  (contentType.startsWith("application/fhir+json") || contentType.startsWith("application/json")) {
      bodyResource = OurCtx.get().newJsonParser().parseResource(bodyStr);
    } else if  (contentType.startsWith("application/fhir+xml") || contentType.startsWith("application/xml")) {
      bodyResource = OurCtx.get().newXmlParser().parseResource(bodyStr);
    }
    return bodyResource;
  }

  public boolean hasResourceType() {
    return resourceType != null;
  }

  public String getResourceType() {
    return resourceType;
  }

  public boolean hasResourceId() {
    return resourceId != null;
  }

  /**
   * Processing routine to examine the url and query string
   * @param baseUrl - the start of the string that is not applicable to the FHIR operations
   * @param requestUrlStr - the string representing the operation
   * @param queryStr - the query string
   * @throws FhirProxyException - thrown when the url does not start with the base url
   */
  private void processUrls(String baseUrl, String requestUrlStr, String queryStr)
      throws FhirProxyException {
    // The url must start with the base url
    if (!requestUrlStr.startsWith(baseUrl))
      throw new FhirProxyException(String.format("url %s does not start with %s", requestUrlStr, baseUrl));
    String subPath = requestUrlStr.substring(baseUrl.length());
    // Empty segments are dropped, so "/fhirservlet//Patient/123/$x" becomes [Patient, 123, $x].
    List<String> partList = Arrays.asList(subPath.split("/")).stream().filter(p -> !p.isEmpty()).collect(Collectors.toList());
    // Matches exactly ".well-known", or ".wellknown", followed by one configuration name; no other
    // field is set in that case.
    if (partList.size() == 2 && (partList.get(0).equals(".well-known") || partList.get(0).equals(".wellknown"))) {
      wellknown = true;
      wellknownConfiguration = partList.get(1);
    } else {
      switch (partList.size()) {
        case 1:
          resourceType = checkOperationName(partList.get(0));
          break;
        // Four segments, such as "Patient/123/_history/2", keep only type and id; the fourth
        // segment is not stored.
        case 4:
        case 3:
          // Checked before the id and type so a trailing "$op" becomes the operation name; this
          // yields type Patient, id 123, operation $x for the example above.
          checkOperationName(partList.get(2)); // and fall through
        case 2:
          // When the second segment is the operation, as in "Patient/$x", resourceId stays null.
          resourceId = checkOperationName(partList.get(1));
          resourceType = checkOperationName(partList.get(0));
          break;
      }
    }
    queryMap = splitQuery(queryStr);
  }

  private String checkOperationName(String s) {
    // Only the first "$" segment becomes the operation and null is returned for it, so that field
    // stays empty; later "$" segments pass through unchanged.
    if ((operationName == null) && s.startsWith("$"))
      operationName = s;
    else
      return s;
    return null;
  }

  public static Map<String, List<String>> splitQuery(String query) {
    final Map<String, List<String>> map = new HashMap<>();
    if (query == null)
      return map;

    // Trim off the param string if we are passed one:
    if (query.length() > 1)
      query = query.startsWith("?") ? query.substring(1) : query;

    // There's no query string
    if (query.length() == 0)
      return map;

    // Example: "a=1&a=x%20y&b" gives {a: ["1", "x y"], b: [null]}; values are decoded but keys are
    // not.
    for (final String it : query.split("&")) {
      // Split each param (format is [param] or [param]=[value] into it's parts
      int idx = it.indexOf("=");
      // A parameter starting with "=" has no key split off, so "=v" becomes a key with a null
      // value.
      final String key = idx > 0 ? it.substring(0, idx) : it;
      // If there is no value such as _lastUpdated:missing, make it null
      String value = idx > 0 && it.length() > idx + 1 ? it.substring(idx + 1) : null;
      if (value != null)
        value = URLDecoder.decode(value, StandardCharsets.UTF_8);

      List<String> list = map.get(key);
      if (list == null) {
        list = new ArrayList<>();
        map.put(key, list);
      }
      list.add(value);
    }
    return map;
  }

  public boolean hasParameters() {
    // Never null, since splitQuery always returns a map, possibly empty.
    return !queryMap.isEmpty();
  }

  /**
   * @return the resource identifier associated with this request, or null if not present
   */
  public String getResourceId() {
    return resourceId;
  }

  /**
   * @return a map of URL and body parameters, with the key being the parameter name,
   * and its the String values the objects being returned in the list
   */
  public Map<String, List<String>> getQueryMap() {
    return queryMap;
  }

  /**
   * @return the operation name if this is an Operation Request, null otherwise
   */
  public String getOperationName() {
    return operationName;
  }

  /**
   * @return true if the incoming request is for the metadata call
   */
  public boolean isMetadataCall() {
    return (resourceType != null) && resourceType.equals("metadata") && method.equals("GET");
  }

  /**
   * @return the resource from the body of the request if is has a body, null otherwise
   */
  public IBaseResource getBodyResource() {
    return bodyResource;
  }

  /**
   * @return true if the incoming request is for an Operation
   */
  public boolean isOperationCall() {
    return operationName != null;
  }

  /**
   * @return true if the incoming request is a .well-known request
   */
  public boolean isWellknownCall() {
    return wellknown;
  }

  /**
   * @return true if the incoming request is a search request
   */
  public boolean isSearch() {
    return search;
  }

  public String getWellknownConfiguration() {
    return wellknownConfiguration;
  }

  public String getToken() {
    return token;
  }

  /**
   * @return the pending response
   */
  public HttpServletResponse getResponse() {
    return response;
  }

  /**
   * @return the request object underlying this fhir request
   */
  public HttpServletRequest getRequest() {
    return request;
  }

  public boolean isTransaction() {
    // A POST to the bare base path (no type, id or operation) is treated as a transaction; the
    // servlet request must be present.
    return ((operationName == null) && (resourceType == null) && (resourceId == null) && request.getMethod().equals("POST"));
  }
}
