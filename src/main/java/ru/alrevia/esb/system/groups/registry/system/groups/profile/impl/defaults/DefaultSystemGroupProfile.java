/*
 * Sends a Camel exchange to a configured destination for a system group. doSend casts the request
 * to an Exchange and registers a "jms" component on the exchange's CamelContext if none exists
 * under that name. It then sets the group-name and InOnly headers on the message and sends through
 * a producer template that is stopped in finally. The group name, profile name, destination and
 * connection factory come from setters and otherwise keep their fixed defaults.
 */
package ru.alrevia.esb.system.groups.registry.system.groups.profile.impl.defaults;

import javax.jms.ConnectionFactory;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.alrevia.esb.system.groups.registry.system.groups.profile.SystemGroupProfile;
import ru.alrevia.esb.system.profile.commons.CommonProfile;
import ru.alrevia.esb.system.registry.systems.profile.SystemCollectorListener;

public class DefaultSystemGroupProfile extends CommonProfile implements SystemGroupProfile {
    private static final Log LOG = LogFactory.getLog(DefaultSystemGroupProfile.class);
    private static final String NAME_JMS_COMPONENT = "jms";
    private static final Object JMS_COMPONENT_LOCK = new Object();

    private String systemGroupName = "system";
    private String profileName = "default";
    private String destination = "default";
    private final String dlq = "DLQ";

    private ConnectionFactory jmsConnectionFactory;

    private SystemCollectorListener systemCollectorListener;


    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    protected void doSend(Object request) {
        LOG.info("Send request " + request + "in " + destination);
        // A request that is not a Camel Exchange fails here with ClassCastException.
        Exchange exchange = (Exchange) request;
        ProducerTemplate producerTemplate = exchange.getContext().createProducerTemplate();
        try {
            // The component is registered before the send, so a jms destination can resolve
            // against this context.
            addJmsComponent(exchange.getContext());

            Message message = exchange.getMessage();
            message.setHeader("NTX_SystemId", systemGroupName);
            message.setHeader("ExchangePattern", "InOnly");

            producerTemplate.send(destination, exchange);
        } finally {
            // A failure to stop the template is only logged, so it never replaces an exception
            // thrown by the send.
            try {
                producerTemplate.stop();
            } catch (Exception e) {
                LOG.warn("Failed to stop producer template", e);
            }
        }
    }

    private void addJmsComponent(CamelContext camelContext) {
        // The lock is static, so two instances sharing one CamelContext cannot both find the name
        // missing and both add a component; the first instance's factory is kept.
        synchronized (JMS_COMPONENT_LOCK) {
            if (!camelContext.getComponentNames().contains(NAME_JMS_COMPONENT)) {
                addJmsComponent(camelContext, NAME_JMS_COMPONENT);
            }
        }
    }

    /**
     * The component takes this instance's connection factory, which is null unless
     * setJmsConnectionFactory ran first.
     */
    private void addJmsComponent(CamelContext camelContext, String name) {
        JmsComponent jmsComponent = new JmsComponent(camelContext);
        jmsComponent.setConnectionFactory(jmsConnectionFactory);
        camelContext.addComponent(name, jmsComponent);
    }

    public void setSystemGroupName(String systemGroupName) {
        this.systemGroupName = systemGroupName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setJmsConnectionFactory(ConnectionFactory jmsConnectionFactory) {
        this.jmsConnectionFactory = jmsConnectionFactory;
    }
}
