/*
 * Chooses a ChangeListener for a cluster event: repository events get a listener matching
 * repository notifications, feature events get one matching feature notifications, and any other
 * event gets null. Both listeners attach to the local FeaturesService through Services.INSTANCE.
 * On a matching local notification they call success on the callback, which is how SequenceTask
 * learns that an event it sent has taken effect. setCallback is expected before register, because
 * a match calls the stored callback directly.
 */
package ru.alrevia.platform.runtime.cellar.sequence.process;

import org.apache.karaf.cellar.core.event.Event;
import org.apache.karaf.cellar.features.ClusterFeaturesEvent;
import org.apache.karaf.cellar.features.ClusterRepositoryEvent;
import org.apache.karaf.features.FeatureEvent;
import org.apache.karaf.features.FeaturesListener;
import org.apache.karaf.features.RepositoryEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.runtime.cellar.helper.Services;

public class ChangeListenerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ChangeListenerFactory.class);

    public static ChangeListener create(Event originEvent) {
        if (originEvent instanceof ClusterRepositoryEvent)
            return new RepositoryListener((ClusterRepositoryEvent) originEvent);
        if (originEvent instanceof ClusterFeaturesEvent)
            return new FeatureListener((ClusterFeaturesEvent) originEvent);
        // SequenceTask marks an item as an error when it gets null here, so only repository and
        // feature events can be awaited.
        return null;
    }

    protected static abstract class AbstractChangeListener<T extends Event> implements ChangeListener {
        protected CallBack callBack;
        protected T originEvent;

        public AbstractChangeListener(T event) {
            originEvent = event;
        }

        public void setCallback(CallBack callBack) {
            this.callBack = callBack;
        }
    }

    protected static class RepositoryListener extends AbstractChangeListener<ClusterRepositoryEvent> implements FeaturesListener {

        public RepositoryListener(ClusterRepositoryEvent event) {
            super(event);
        }

        @Override
        public void register() {
            Services.INSTANCE.featuresService.registerListener(this);
        }

        @Override
        public void unregister() {
            Services.INSTANCE.featuresService.unregisterListener(this);
        }

        /**
         * Feature notifications are ignored by this listener; it reacts only to repository
         * changes.
         */
        @Override
        public void featureEvent(FeatureEvent event) {
        }

        @Override
        public void repositoryEvent(RepositoryEvent event) {
            // Matches when the notification's repository URI, as a string, equals the cluster
            // event's id and both carry the same type value. For example, a cluster event that
            // adds a repository succeeds only on the local add notification for that exact URI; a
            // removal or another URI does not count.
            if (
                event.getRepository().getURI().toString().equals(originEvent.getId())
                &&
                originEvent.getType().equals(event.getType())
            ) {
                LOG.debug("REPOSITORY EVENT for [{}]", originEvent.getId());
                callBack.success();
            }
        }
    }

    protected static class FeatureListener extends AbstractChangeListener<ClusterFeaturesEvent> implements FeaturesListener {

        public FeatureListener(ClusterFeaturesEvent event) {
            super(event);
        }

        @Override
        public void register() {
            Services.INSTANCE.featuresService.registerListener(this);
        }

        @Override
        public void unregister() {
            Services.INSTANCE.featuresService.unregisterListener(this);
        }

        @Override
        public void featureEvent(FeatureEvent event) {
            // Compares the feature id from the notification with the cluster event's id and
            // requires an equal type, so installing a different feature or an opposite change to
            // this one does not count.
            if (
                event.getFeature().getId().equals(originEvent.getId())
                &&
                originEvent.getType().equals(event.getType())
            ) {
                LOG.debug("FEATURE EVENT for [{}]", originEvent.getId());
                callBack.success();
            }
        }

        /**
         * Repository notifications are ignored by this listener; it reacts only to feature
         * changes.
         */
        @Override
        public void repositoryEvent(RepositoryEvent event) {
        }
    }
}
