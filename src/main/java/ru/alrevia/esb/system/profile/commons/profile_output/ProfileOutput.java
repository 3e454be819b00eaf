package ru.alrevia.esb.system.profile.commons.profile_output;

import org.apache.camel.Exchange;
import org.apache.camel.Header;

import ru.alrevia.esb.system.profile.commons.connectors.out.OutConnector;

/**
 * Output of a system profile: send enters the system's profile route, sendTo hands the exchange
 * to one of the system's out connectors.
 */
public interface ProfileOutput {

    OutConnector getOutConnector(String endpoint, String role, String type, String subType);

    void send(Exchange exchange);

    void sendTo(@Header("ALREVIA_EndpointName") String endpoint, @Header("NTX_Connector_role") String role,
            @Header("NTX_Connector_type") String type, @Header("NTX_Connector_subtype") String subType, Exchange exchange);
}
