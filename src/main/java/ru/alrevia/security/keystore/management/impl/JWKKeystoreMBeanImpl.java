/*
 * Management bean for JWK keystores, which the factory builds when the runtime object's
 * keystoreType is "jwk". It reuses the base class for alias listing and JMX naming. It overrides
 * only key addition and removal, forwarding both to the shared KeystoreManager together with this
 * keystore's object id.
 */
package ru.alrevia.security.keystore.management.impl;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.api.AlreviaRuntimeTyped;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.security.keystore.management.JWKKeystoreMBean;
import ru.alrevia.security.keystore.management.KeystoreMBean;
import ru.alrevia.security.keystore.management.KeystoresMBean;
import ru.alrevia.security.keystore.runtime.KeystoreManager;

@AlreviaRuntimeTyped(name = KeystoresMBean.KEYSTORE_RUNTIME_TYPE)
@ObjectMBean(subQualifierName = KeystoreMBean.SUBQUALIFIER_KEY)
public class JWKKeystoreMBeanImpl extends KeystoreMBeanImpl<JWKKeystoreMBean> implements JWKKeystoreMBean {

    public JWKKeystoreMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
        // Passing the JWK interface makes the bean register under the JWK management contract
        // rather than the base one.
        super(JWKKeystoreMBean.class, alreviaRuntimeObject);
    }

    public JWKKeystoreMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject, KeystoreManager keystoreManager) throws NotCompliantMBeanException {
        super(JWKKeystoreMBean.class, alreviaRuntimeObject, keystoreManager);
    }

    @Override
    public void addKey(String alias, String content) throws Exception {
        // The object id tells the manager which keystore to change; this override replaces the
        // base class's unconditional throw.
        keystoreManager.addKey(getObjectId(), alias, content);
    }

    @Override
    public void removeKey(String alias) throws Exception {
        // Uses the same object-id addressing as addKey, so a key added under an alias can be
        // removed through that alias.
        keystoreManager.removeKey(getObjectId(), alias);
    }
}
