/*
 * Plain data holder for one deployable part of an application, carrying its id, its type, its
 * internal and Maven locations, a target address split into protocol, location and query string,
 * and an integer priority. Fields are public and are set directly, and getFullTargetLocation joins
 * the three target parts back into one address string.
 */
package ru.alrevia.platform.integration.applications.descriptor;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.integration.applications.AlreviaApplication;

public class ApplicationComponent {
    public String id;
    public AlreviaApplication.ITEM_TYPE type;

    public String internalLocation;

    public String mavenLocation;

    public String targetProtocol;
    public String targetLocation;
    public String targetQueryString;

    public int priority;

    public String getId() {
        return id;
    }

    public AlreviaApplication.ITEM_TYPE getType() {
        return type;
    }

    public String getInternalLocation() {
        return internalLocation;
    }

    public String getMavenLocation() {
        return mavenLocation;
    }

    public String getTargetLocation() {
        return targetLocation;
    }

    public int getPriority() {
        return priority;
    }

    public String getTargetProtocol() {
        return targetProtocol;
    }

    public String getTargetQueryString() {
        return targetQueryString;
    }

    /**
     * Protocol and query are each added only when CommonUtils.isValid accepts them, with their ':'
     * and '?' separators. For example, protocol "mvn", location "g/a/1.0" and query "type=xml"
     * give "mvn:g/a/1.0?type=xml". With both skipped, only the location remains. A null location
     * is appended by StringBuffer as the text "null".
     */
    public String getFullTargetLocation() {
        StringBuffer result = new StringBuffer();
        if (CommonUtils.isValid(targetProtocol))
            result.append(targetProtocol).append(':');
        result.append(targetLocation);
        if (CommonUtils.isValid(targetQueryString))
            result.append('?').append(targetQueryString);
        return result.toString();
    }
}
