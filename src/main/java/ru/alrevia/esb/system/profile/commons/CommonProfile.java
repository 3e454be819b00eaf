/*
 * Keeps the system name and ProfileOutput that subclasses read through protected fields; both stay
 * null until set. send adds nothing before delegating, so all request handling lives in doSend.
 */
package ru.alrevia.esb.system.profile.commons;

import ru.alrevia.esb.system.profile.commons.profile_output.ProfileOutput;

/**
 * Base of the profiles: send hands the request to doSend of the subclass.
 */
public abstract class CommonProfile implements Profile {

    protected String systemName;
    protected ProfileOutput profileOutput;

    @Override
    public void send(Object request) {
        doSend(request);
    }

    protected abstract void doSend(Object request);

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setProfileOutput(ProfileOutput profileOutput) {
        this.profileOutput = profileOutput;
    }
}
