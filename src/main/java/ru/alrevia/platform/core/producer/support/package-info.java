/**
 * Marks the whole package deprecated and scheduled for removal.
 */
@Deprecated(since = "1.9.0", forRemoval = true)
package ru.alrevia.platform.core.producer.support;
