/*
 * Management contract of the OData engine: reloads the EDM of the adapter registered under a
 * namespace.
 */
package ru.alrevia.esb.extras.odata.common.management;

public interface ODataInternalManager {

    void refreshEdm(String namespace) throws Exception;
}
