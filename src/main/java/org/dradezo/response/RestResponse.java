/*
 * Wraps an XML fragment in a dradezo-response root element that carries the REST namespace, ok
 * status, a fixed version and the node type. The fragment is inserted verbatim, without escaping
 * or validation.
 */
package org.dradezo.response;

public class RestResponse {

    private static final String XMLNS = "xmlns=\"http://dradezo.org/restapi\"";
    private static final String API_TYPE = "node";
    private static final String API_VERSION = "3.0.0";

    public String createOKResponse (String xml) {

        StringBuilder response = new StringBuilder();

        response.append("<dradezo-response " + XMLNS + " status=\"ok\" version=\"" + API_VERSION + "\" type=\"" + API_TYPE + "\">");
        response.append(xml);
        response.append("</dradezo-response>");

        return response.toString();

    }

}
