package ru.alrevia.platform.core.producer.executor.generationmodel.merge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Which source types a merge processor merges into which target types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MergingMap {

    Mapping[] mappings();

    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Mapping {
        String source();

        String[] targets();
    }
}
