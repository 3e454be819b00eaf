/*
 * Contract for an engine that turns a servlet request into its response and carries an integer
 * uriSplit setting.
 */
package ru.alrevia.esb.extras.odata.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ODataEngine {
    void process(HttpServletRequest httpServletRequest, HttpServletResponse httpResponse);

    int getUriSplit();
    void setUriSplit(int uriSplit);

}
