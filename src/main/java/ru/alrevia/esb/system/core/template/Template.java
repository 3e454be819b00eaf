package ru.alrevia.esb.system.core.template;

import java.net.URL;
import java.util.Map;

/**
 * A connector template: a bundle descriptor at getTemplateLocation whose ${name} placeholders are
 * filled from the connector's parameters, getParams giving the defaults.
 */
public interface Template {

    String getTemplateName();

    String getTemplateFileName();

    Map<String, String> getParams();

    URL getTemplateLocation();
}
