/*
 * Holds the settings of a provider proxy: the protocol it is registered under, the target protocol
 * and target path it points at, and the processors to apply. Values come in through the setters
 * and the interface getters return them unchanged; nothing is checked or derived.
 */
package ru.alrevia.esb.resources.impl;

import java.util.List;

import ru.alrevia.esb.resources.AlreviaResourceProcessor;
import ru.alrevia.esb.resources.AlreviaResourceProviderProxy;

public abstract class AbstractResourceProviderProxy implements AlreviaResourceProviderProxy {

    /**
     * Returned by getProtocol and kept apart from targetProtocol.
     */
    protected String protocol;
    
    /**
     * Target protocol
     */
    protected String targetProtocol;
    
    /**
     * Target "URL" part
     */
    protected String targetPath;
    
    protected List<AlreviaResourceProcessor> processors;
    
    
    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public String getTargetProtocol() {
        return targetProtocol;
    }

    @Override
    public String getTargetPath() {
        return targetPath;
    }

    @Override
    public List<AlreviaResourceProcessor> getProcessors() {
        return processors;
    }

    public void setProcessors(List<AlreviaResourceProcessor> processors) {
        this.processors = processors;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setTargetProtocol(String targetProtocol) {
        this.targetProtocol = targetProtocol;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }
	
	

}
