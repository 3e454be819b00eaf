/*
 * Management interface for JWK keystores; it adds nothing to the keystore operations it inherits.
 */
package ru.alrevia.security.keystore.management;

import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface JWKKeystoreMBean extends KeystoreMBean {
}
