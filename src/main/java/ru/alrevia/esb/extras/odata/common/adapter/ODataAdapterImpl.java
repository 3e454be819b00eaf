/*
 * Concrete adapter that fills every field of DefaultODataAdapter once, from its constructor
 * arguments.
 */
package ru.alrevia.esb.extras.odata.common.adapter;

import ru.alrevia.esb.extras.odata.common.data.ODataProvider;
import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;

public class ODataAdapterImpl extends DefaultODataAdapter {

    public ODataAdapterImpl(String myNamespace, ODataProvider myODataProvider, ODataProvider myODataProviderTest, ODataEdmProvider myODataEdmProvider){
        setNamespace(myNamespace);
        setoDataProvider(myODataProvider);
        // The test provider may be null; getODataProvider then returns the main provider even when
        // test is requested.
        setoDataProviderTest(myODataProviderTest);
        setoDataEdmProvider(myODataEdmProvider);
    }
}
