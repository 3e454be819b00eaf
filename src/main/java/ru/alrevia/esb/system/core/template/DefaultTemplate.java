/*
 * Holds a template's name, file name, default parameters and location as given to its setters, and
 * returns them unchanged through the Template getters.
 */
package ru.alrevia.esb.system.core.template;

import java.net.URL;
import java.util.Map;

/**
 * A template shipped inside the platform's bundle: templateResource names the Blueprint file on
 * the bundle's class path.
 */
public class DefaultTemplate implements Template {

    private String templateName;
    private String templateFileName;
    private Map<String, String> params;
    private URL templateLocation;

    @Override
    public String getTemplateName() {
        return templateName;
    }

    @Override
    public String getTemplateFileName() {
        return templateFileName;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public URL getTemplateLocation() {
        return templateLocation;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Resolves the resource once, when it is set, through this class's class loader. A name that
     * is not found leaves the location null, and getTemplateLocation then returns null.
     */
    public void setTemplateResource(String templateResource) {
        this.templateLocation = DefaultTemplate.class.getClassLoader().getResource(templateResource);
    }
}
