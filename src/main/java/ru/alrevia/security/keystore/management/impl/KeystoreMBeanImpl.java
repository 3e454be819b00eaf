/*
 * Generic management bean for one keystore runtime object, used directly for non-JWK types and as
 * the base class of the JWK bean. In JMX it names itself under the keystores container qualifier
 * with a keystore=<object id> component. It answers alias listings through KeystoreManager, keyed
 * by the same object id, and it rejects adding and removing keys. The type parameter lets
 * subclasses register their own management interface through the protected constructors.
 */
package ru.alrevia.security.keystore.management.impl;

import java.util.List;

import javax.management.NotCompliantMBeanException;
import javax.naming.OperationNotSupportedException;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.AlreviaRuntimeTyped;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.security.keystore.management.KeystoreMBean;
import ru.alrevia.security.keystore.management.KeystoresMBean;
import ru.alrevia.security.keystore.runtime.KeystoreManager;

@AlreviaRuntimeTyped(name = KeystoresMBean.KEYSTORE_RUNTIME_TYPE)
@ObjectMBean(subQualifierName = KeystoreMBean.SUBQUALIFIER_KEY)
public class KeystoreMBeanImpl<T extends KeystoreMBean> extends AbstractObjectMBean<T> implements KeystoreMBean {

    /**
     * Shared manager that every operation here delegates to; only the constructors that receive it
     * assign it.
     */
    protected KeystoreManager keystoreManager;

    public KeystoreMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
        super(KeystoreMBean.class, alreviaRuntimeObject);
    }

    public KeystoreMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject, KeystoreManager keystoreManager) throws NotCompliantMBeanException {
        // Public constructors always register under the base KeystoreMBean interface, whatever T
        // is.
        super(KeystoreMBean.class, alreviaRuntimeObject);
        this.keystoreManager = keystoreManager;
    }

    protected KeystoreMBeanImpl(Class<T> mbeanInterface, AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
        super(mbeanInterface, alreviaRuntimeObject);
    }

    /**
     * Used by subclasses such as JWKKeystoreMBeanImpl to register under their own interface while
     * keeping the manager.
     */
    protected KeystoreMBeanImpl(Class<T> mbeanInterface, AlreviaRuntimeObject alreviaRuntimeObject, KeystoreManager keystoreManager) throws NotCompliantMBeanException {
        super(mbeanInterface, alreviaRuntimeObject);
        this.keystoreManager = keystoreManager;
    }

    @Override
    public Qualifier getJMXQualifier() {
        // Nests this bean under the container's qualifier, so every keystore appears as a child
        // distinguished only by its object id.
        return KeystoresMBean.QUALIFIER
            .qualifier(SUBQUALIFIER_KEY, getObjectId());
    }

    @Override
    public String getJMXSubQualifier() {
        // Example: with object id "main" the result is SUBQUALIFIER followed by ",keystore=main",
        // which matches the qualifier built above.
        return KeystoresMBean.SUBQUALIFIER
            .concat(",")
            .concat(SUBQUALIFIER_KEY)
            .concat("=")
            .concat(getObjectId());
    }

    @Override
    public List<String> listAliases() throws Exception {
        // The object id is the manager's key for this keystore, the same key the JWK overrides
        // use.
        return keystoreManager.getKeystoreAliases(getObjectId());
    }

    /**
     * Keystores other than JWK don't support adding keys
     */
    @Override
    public void addKey(String alias, String keyContent) throws Exception {
        throw new OperationNotSupportedException("Add key operation is not supported for jks keystore");
    }

    /**
     * Keystores other than JWK don't support removing keys
     */
    @Override
    public void removeKey(String alias) throws Exception {
        throw new OperationNotSupportedException("Remove key operation is not supported for jks keystore");
    }
}
