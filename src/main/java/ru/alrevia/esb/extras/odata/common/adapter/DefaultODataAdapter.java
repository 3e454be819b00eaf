/*
 * Holds the namespace, the data providers and the EDM provider that together serve one OData
 * model. Setters fill these values and the ODataAdapter getters hand them out.
 */
package ru.alrevia.esb.extras.odata.common.adapter;

import ru.alrevia.esb.extras.odata.common.data.ODataProvider;
import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;

public abstract class DefaultODataAdapter implements ODataAdapter{

    private String namespace;
    private ODataProvider oDataProvider;
    private ODataProvider oDataProviderTest;
    private ODataEdmProvider oDataEdmProvider;

    /**
     * Namespace
     */
    public String getNamespace(){
        return namespace;
    }

    /**
     * Запросы (чтение, удаление и пр.)
     */
    public ODataProvider getODataProvider(boolean test){
        // The test provider is returned only when test is true and a test provider was set.
        // Otherwise the main provider is used, so a null test provider quietly falls back to it.
        if (test && oDataProviderTest != null)
            return oDataProviderTest;
        return oDataProvider;
    }

    /**
     * Структура документа
     */
    public ODataEdmProvider getODataEdmProvider(){
        return oDataEdmProvider;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setoDataProvider(ODataProvider oDataProvider) {
        this.oDataProvider = oDataProvider;
    }

    public void setoDataProviderTest(ODataProvider oDataProviderTest) {
        this.oDataProviderTest = oDataProviderTest;
    }

    public void setoDataEdmProvider(ODataEdmProvider oDataEdmProvider) {
        this.oDataEdmProvider = oDataEdmProvider;
    }

}
