package ru.alrevia.platform.core.producer.executor.generationmodel.merge;

import java.util.Map;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;

/**
 * Merges a generated source object into a generated target object; the types it takes are named
 * by its {@link MergingMap}.
 */
public interface MergeProcessor {

    Generated merge(Generated source, Generated target, Map<String, Object> config);
}
