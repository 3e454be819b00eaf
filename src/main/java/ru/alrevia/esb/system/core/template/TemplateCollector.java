/*
 * Supplies each Template's getTemplateName value as the key under which the inherited
 * named-reference listener keeps it.
 */
package ru.alrevia.esb.system.core.template;

import ru.alrevia.platform.base.support.osgi.service.CommonNamedReferenceListener;

/**
 * Collects the registered templates by template name.
 */
public class TemplateCollector extends CommonNamedReferenceListener<Template> {

    @Override
    protected String getObjectName(Template template) {
        return template.getTemplateName();
    }
}
