/*
 * Serves an HTML landing page at the root path that shows the node's API version, the configured
 * username and the server address built from DradezoUrl's static settings. It also lists links to
 * the node.view endpoints with sample arguments. The page reflects whatever setCredential last
 * stored, so it changes without a restart.
 */
package org.dradezo.controller;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.dradezo.domain.DradezoUrl;

@Path("/")
public class IndexController {

    @GET
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.TEXT_HTML)
    public Response get() {

        StringBuilder response = new StringBuilder();
        // Only the scheme depends on IS_SECURE; the host and context follow for both schemes.
        if(DradezoUrl.IS_SECURE) {
            response.append("https://");
        } else {
            response.append("http://");
        }
        response.append(DradezoUrl.HOSTNAME);
        if(DradezoUrl.CONTEXT != null && !DradezoUrl.CONTEXT.contains("default")) {
            response.append("/").append(DradezoUrl.CONTEXT);
        }

        // The username and address are set through a URL path, so both are escaped before being
        // placed in the markup. String.valueOf turns a null username into the text "null", which
        // also keeps escapeHtml from getting null.
        return Response.status(200).entity("<HTML><title>Dradezo-Node</title><HEAD><link rel='shortcut icon' href='img/fav.ico' type='text/css'></HEAD><STYLE>@import url('//fonts.googleapis.com/css?family=Montserrat:400,700');body {background-image:url('img/back.png');background-repeat:no-repeat;background-position:top left;background-size:cover;margin:0 0 0 0;padding:20px;font-size:13px;} body, form, h1, h2, label, table, a, select, input {font-family: 'Montserrat', arial, sans-serif !important;}a {font-weight:700;}</STYLE><BODY><div style='width:280px'><img src='img/node.png'style='width:100px'></img><h2><B>DRADEZO NODE REST API " + NodeController.API_VERSION + "</B></h2>see <a href='https://www.media-node.example'>online</a> for more details.<br><br><hr><b>USR:</b> " + escapeHtml(String.valueOf(DradezoUrl.USERNAME)) + "<br><b>SRV:</b> " + escapeHtml(response.toString()) + "<br><hr><br><a href='rest/node.view/setCredential/admin/admin/false/localhost:4040/default' target='new'>/setCredential ...</a><br><br><a href='rest/node.view/register' target='new'>/register</a><br><a href='rest/node.view/unregister' target='new'>/unregister</a><br><br><a href='rest/node.view/status' target='new'>/status</a><br><a href='rest/node.view/set/1,2,3' target='new'>/set/1,2,3 ...</a><br><a href='rest/node.view/setGain/0.5' target='new'>/setGain/0.5 ...</a><br><a href='rest/node.view/get' target='new'>/get</a><br><br><a href='rest/node.view/start' target='new'>/start</a><br><a href='rest/node.view/skip' target='new'>/skip</a><br><a href='rest/node.view/skip/0/60' target='new'>/skip/?/?</a><br><a href='rest/node.view/pause' target='new'>/pause</a><br><a href='rest/node.view/resume' target='new'>/resume</a><br><a href='rest/node.view/stop' target='new'>/stop</a><br><a href='rest/node.view/clear' target='new'>/clear</a><br></div></body></html>").build();
    }

    /**
     * Replaces the five characters that have meaning in HTML with entities and copies all others
     * unchanged, so "a<b" becomes "a&lt;b". A null argument would throw, which is why callers
     * convert to a string first.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
