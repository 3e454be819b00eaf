/*
 * Contract that bundles a namespace, a data provider chosen by a test flag, and the EDM provider
 * that describes the entity structure.
 */
package ru.alrevia.esb.extras.odata.common.adapter;

import ru.alrevia.esb.extras.odata.common.data.ODataProvider;
import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;

public interface ODataAdapter {

    /**
     * Namespace
     */

    String getNamespace();

    /**
     * Запросы (чтение, удаление и пр.)
     */

    ODataProvider getODataProvider(boolean test);

    /**
     * Структура документа
     */

    ODataEdmProvider getODataEdmProvider();
}
