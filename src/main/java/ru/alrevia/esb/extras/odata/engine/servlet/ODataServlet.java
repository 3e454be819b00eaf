/*
 * The HTTP entry of the OData engine: every request under the servlet's path goes to
 * ODataEngine.process. Registered on the HTTP whiteboard by Blueprint.
 */
package ru.alrevia.esb.extras.odata.engine.servlet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.alrevia.esb.extras.odata.common.ODataEngine;

public class ODataServlet extends HttpServlet {

    private final ODataEngine oDataEngine;

    public ODataServlet(ODataEngine oDataEngine) {
        this.oDataEngine = oDataEngine;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        oDataEngine.process(request, response);
    }
}
