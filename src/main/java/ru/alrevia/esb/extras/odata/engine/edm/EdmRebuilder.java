/*
 * Contract for changing an aggregated EDM step by step: add one provider's types and sets, remove
 * them, or replace several providers at once.
 */
package ru.alrevia.esb.extras.odata.engine.edm;

import java.util.Map;

import org.apache.olingo.commons.api.ex.ODataException;

import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;

public interface EdmRebuilder {
    void append(ODataEdmProvider edmProvider) throws ODataException;

    void delete(ODataEdmProvider edmProvider) throws ODataException;

    void rebuild(Map<String, ODataEdmProvider> edmProviders);
}
