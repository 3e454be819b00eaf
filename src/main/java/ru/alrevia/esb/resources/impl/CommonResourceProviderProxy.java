/*
 * Instantiable form of AbstractResourceProviderProxy with no added behaviour; all settings come
 * from the inherited setters.
 */
package ru.alrevia.esb.resources.impl;

public class CommonResourceProviderProxy extends AbstractResourceProviderProxy {

}
