/*
 * A system profile whose send step casts the request to a Camel Exchange and passes it to the
 * inherited profileOutput.
 */
package ru.alrevia.esb.system.registry.systems.profile.impl.defaults;

import org.apache.camel.Exchange;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.alrevia.esb.system.profile.commons.CommonProfile;
import ru.alrevia.esb.system.registry.systems.profile.SystemProfile;

public class DefaultSystemProfile extends CommonProfile implements SystemProfile {
    private static final Log LOG = LogFactory.getLog(DefaultSystemProfile.class);


    @Override
    protected void doSend(Object request) {
        // A request that is not an Exchange fails this cast with ClassCastException.
        profileOutput.send((Exchange) request);
    }
}
