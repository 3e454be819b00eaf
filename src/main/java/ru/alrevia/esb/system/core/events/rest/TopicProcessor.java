/*
 * Manages event topics, which systems may subscribe to or publish on them, and system
 * subscriptions, working through persistence services looked up lazily in the OSGi service
 * registry. registerTopic and updateTopic create, restore or update a topic, then call
 * registerSystemsPermission once for "subscribe" and once for "publish" to bring the stored
 * permissions in line with the passed system UUID lists. subscribe, unsubscribe and
 * getExistingSubscription resolve a system by UUID and a non-deleted topic by name before adding,
 * retyping or soft-deleting a SystemSubscription. Topics and subscriptions are soft-deleted
 * through markAsDeleted flags, and NoResultException from lookups is turned into the matching
 * domain exception.
 */
package ru.alrevia.esb.system.core.events.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.ws.rs.ForbiddenException;

import org.hibernate.exception.ConstraintViolationException;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.system.common.osgi.OSGIUtils;
import ru.alrevia.esb.system.core.events.common.SubscriptionType;
import ru.alrevia.esb.system.core.events.jpa.EventTopicService;
import ru.alrevia.esb.system.core.events.jpa.SystemSubscriptionService;
import ru.alrevia.esb.system.core.events.jpa.entity.EventTopic;
import ru.alrevia.esb.system.core.events.jpa.entity.SystemSubscription;
import ru.alrevia.esb.system.core.events.rest.exception.SubscriptionNotFound;
import ru.alrevia.esb.system.core.events.rest.exception.SystemNotFound;
import ru.alrevia.esb.system.core.events.rest.exception.TopicAlreadyExist;
import ru.alrevia.esb.system.core.events.rest.exception.TopicNotFound;
import ru.alrevia.esb.system.core.events.rest.exception.UnknownSubscriptionType;
import ru.alrevia.esb.system.core.events.rest.response.CreateTopicResponse;
import ru.alrevia.esb.system.core.permission.jpa.PermissionService;
import ru.alrevia.esb.system.core.permission.jpa.entity.Permission;
import ru.alrevia.esb.system.jpa.SystemService;

public class TopicProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TopicProcessor.class);

    /**
     * Each service field stays null until its getter first resolves it from the OSGi registry;
     * after that the cached instance is reused.
     */
    private SystemService systemService;
    private SystemSubscriptionService systemSubscriptionService;
    private EventTopicService eventTopicService;
    private PermissionService permissionService;

    /**
     * An existing topic with this name blocks registration unless it is soft-deleted, in which
     * case its deleted flag is cleared and the same topic is reused. Otherwise a new topic is
     * added with the login recorded. The response title tells restored from created and carries
     * the per-role error maps.
     */
    public CreateTopicResponse registerTopic(String login, String topicName, List<String> possibleSubscribers, List<String> possiblePublishers) throws TopicAlreadyExist {
        CreateTopicResponse response = null;
        try {
            Optional<EventTopic> topicOpt = getEventTopicService().fetchByName(topicName);
            boolean restoring = false;
            EventTopic topic = null;
            if (topicOpt.isPresent()) { // if topic exists, maybe make restoring
                topic = topicOpt.get();
                if(!topic.isDeleted()) {
                    throw new TopicAlreadyExist();
                } else {
                    restoring = true;
                    // Clearing the flag in storage lets the old topic and its id carry on, so no
                    // second topic with the same name is added.
                    getEventTopicService().markAsDeleted(topic.getId(),false);
                }
            } else { // if topic doesn't exist create it
                topic = getEventTopicService().add(topicName, login);
            }

            // Each call returns an error map that is empty unless some UUIDs matched no system;
            // the action strings are the permission actions stored with the topic.
            Map<String, List<String>> subscriberErrors = registerSystemsPermission(topic, possibleSubscribers, "subscribe");
            Map<String, List<String>> publisherErrors = registerSystemsPermission(topic, possiblePublishers, "publish");

            response = new CreateTopicResponse();
            response.setTitle(restoring ? "Topic restored" : "Topic created");
            response.setTopicName(topic.getName());
            response.setSubscriberErrors(subscriberErrors);
            response.setPublisherErrors(publisherErrors);

        } catch (PersistenceException e) {
            // A constraint violation raised by the persistence layer is reported as
            // TopicAlreadyExist; any other persistence error propagates unchanged.
            if (e.getCause() instanceof ConstraintViolationException) {
                throw new TopicAlreadyExist(e);
            }
            throw e;
        }
        return response;
    }

    /**
     * Looks the topic up with getByName, which is not passed a deleted filter, rewrites it with
     * its own name and the new login, then resyncs both permission lists. A missing topic raises
     * TopicNotFound.
     */
    public CreateTopicResponse updateTopic(String login, String topicName, List<String> possibleSubscribers, List<String> possiblePublishers) throws TopicNotFound {
        CreateTopicResponse response = null;
        try {
            EventTopic topic = getEventTopicService().getByName(topicName);
            topic = getEventTopicService().update(topic.getId(),topic.getName(), login);

            Map<String, List<String>> subscriberErrors = registerSystemsPermission(topic, possibleSubscribers, "subscribe");
            Map<String, List<String>> publisherErrors = registerSystemsPermission(topic, possiblePublishers, "publish");

            response = new CreateTopicResponse();
            // The title is chosen while the returned entity still reports itself deleted, so a
            // soft-deleted topic is answered with "Topic restored".
            response.setTitle(topic.isDeleted() ? "Topic restored" : "Topic updated");
            response.setTopicName(topic.getName());
            response.setSubscriberErrors(subscriberErrors);
            response.setPublisherErrors(publisherErrors);

            // The deleted flag is cleared only after permissions and the response are ready; an
            // exception earlier in the method leaves the topic deleted.
            if(topic.isDeleted()) {
                getEventTopicService().markAsDeleted(topic.getId(),false);
            }

            return response;
        } catch (NoResultException e) {
            LOG.error("Topic not found", e);
            throw new TopicNotFound(e);
        }
    }

    /**
     * Resolves every UUID to a system, then diffs those systems against the topic's stored
     * "system" permissions for the action: stored ones not passed are removed, passed ones not
     * stored are added, and permissions of other subject types are kept. Example: stored systems 1
     * and 2, passed UUIDs resolving to 2 and 3, so system 3 is added, system 1's permission is
     * removed and 2 is left alone. The result maps "systemNotFound" to the unresolved UUIDs and is
     * empty when all resolved.
     */
    private Map<String, List<String>> registerSystemsPermission(EventTopic topic, List<String>systemUuids, String action) {
        Map<String, List<String>> errorHolder = new HashMap<>();
        if(systemUuids != null && !systemUuids.isEmpty()) {
            List<String> notFoundSystems = new ArrayList<>();

            // Keyed by system id, so duplicate UUIDs, or UUIDs resolving to the same system, give
            // one entry and one permission.
            Map<Long, ru.alrevia.esb.system.jpa.entity.System> passedSystemMap = new HashMap<>();
            for (String uuid : systemUuids) {
                try {
                    ru.alrevia.esb.system.jpa.entity.System system = getSystemService().getByUuid(uuid);
                    LOG.debug("System " + uuid + " " +(system != null ? system.getName() : "null") + " for " + action);
                    passedSystemMap.put(system.getId(), system);
                } catch (NoResultException e) {
                    // An unknown UUID does not stop the sync; it is only collected for the error
                    // map.
                    LOG.error(e.getMessage()+ " system uuid="+uuid);
                    notFoundSystems.add(uuid);
                }
            }

            List<Long> passedSystemIds = new ArrayList<>( passedSystemMap.keySet());
            List<List<String>> systemSubjectsToAdd = new ArrayList<>();
            List<Permission> permissionToDelete = new ArrayList<>();

            List<Permission> permissionsOld = getPermissionService().get(topic.getId(), "event-topic", action);

            // With no stored permissions there is nothing to diff, so every resolved system is
            // queued for adding.
            if(permissionsOld == null || permissionsOld.isEmpty()) { // if no old permission - add new all
                for(long systemId : passedSystemMap.keySet()) {
                    systemSubjectsToAdd.add( Arrays.asList(String.valueOf(systemId), "system", action) );
                }
            } else {
                for(Permission permission: permissionsOld) {
                    if("system".equals(permission.getSubjectType())) {
                        // Subject ids are stored as strings and parsed with Long.valueOf; a
                        // non-numeric one throws NumberFormatException here.
                        if (!passedSystemIds.contains( Long.valueOf(permission.getSubjectId()) )) {
                            permissionToDelete.add(permission);
                        }
                    }
                }

                // The ids of systems already holding this permission; a passed system missing from
                // this list gets a new permission.
                List<Long> currentSystemIdsWithPermission = permissionsOld.stream().filter(p -> "system".equals(p.getSubjectType())).map(p -> Long.valueOf(p.getSubjectId())).collect(Collectors.toList());
                for(long systemId : passedSystemIds) {
                    if(!currentSystemIdsWithPermission.contains(systemId)) { // if Subject not in old list - create
                        systemSubjectsToAdd.add( Arrays.asList(String.valueOf(systemId), "system", action) );
                    }
                }
            }

            // Each queued entry is a triple of subject id, subject type and action; the call is
            // made even when the list is empty.
            getPermissionService().addAll(topic.getId(), "event-topic", systemSubjectsToAdd);

            // Stale permissions are removed one by one by their id, after the new ones have been
            // added.
            for( Permission permission: permissionToDelete ) {
                getPermissionService().remove(permission.getId());
            }

            if(!notFoundSystems.isEmpty()) {
                errorHolder.put("systemNotFound", notFoundSystems);
            }

        } else {
            // A null or empty list clears the topic's permissions for this action and yields no
            // error entries.
            getPermissionService().remove(topic.getId(), "event-topic", action);
        }
        return errorHolder;
    }

    public void restoreTopic() {

    }

    /**
     * Only a non-deleted topic can be deleted; a missing or already deleted one raises
     * TopicNotFound. Deletion only sets the deleted flag.
     */
    public void deleteTopic(String topicName) throws TopicNotFound {
        EventTopic topic = null;
        try {
            topic = getEventTopicService().getByNameAndDeleted(topicName, false);
        } catch (NoResultException e) {
            LOG.error("Topic not found", e);
            throw new TopicNotFound(e);
        }
        getEventTopicService().markAsDeleted(topic.getId(),true);
    }

    /**
     * An unknown system raises SystemNotFound and a missing or deleted topic raises TopicNotFound,
     * but a missing subscription yields null instead of an exception.
     */
    public SystemSubscription getExistingSubscription(String systemUUID, String topicName) throws Exception {

        ru.alrevia.esb.system.jpa.entity.System system = null;
        try {
            system = getSystemService().getByUuid(systemUUID);
        } catch (NoResultException e) {
            LOG.error("System not found", e);
            throw new SystemNotFound(e);
        }
        EventTopic topic = getActualTopic(topicName);

        SystemSubscription systemSubscription = null;
        try {
            systemSubscription = getSystemSubscriptionService().getBySystemAndTopic(system.getId(), topic.getId());
        } catch (NoResultException ignore) {}
        return systemSubscription;
    }

    /**
     * The type string is upper-cased before the enum lookup, so "abc" is matched against a
     * constant named ABC; a name with no constant gives UnknownSubscriptionType, while a null
     * string throws NullPointerException from toUpperCase. The system must exist and the topic
     * must not be deleted.
     */
    public SystemSubscription subscribe(String systemUUID, String topicName, String subscriptionType) throws Exception {
        SubscriptionType type = null;
        try {
            type = SubscriptionType.valueOf(subscriptionType.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new UnknownSubscriptionType(e);
        }

        ru.alrevia.esb.system.jpa.entity.System system = null;
        try {
            system = getSystemService().getByUuid(systemUUID);
        } catch (NoResultException e) {
            LOG.error("System not found", e);
            throw new SystemNotFound(e);
        }
        try {
            EventTopic topic = getEventTopicService().getByNameAndDeleted(topicName, false);
            return registerConsumer(topic, system, type);
        } catch (NoResultException e) {
            LOG.error("Topic not found", e);
            throw new TopicNotFound(e);
        } catch (IllegalAccessException e) {
            LOG.error("No permission to subscribe", e);
            throw new ForbiddenException(e);
        }
    }

    /**
     * Clears the deleted flag by the subscription's id; the subscription must be non-null.
     */
    public void restoreSubscription(SystemSubscription subscription) {
        getSystemSubscriptionService().markAsDeleted(subscription.getId(),false);
    }

    /**
     * An existing subscription for this system and topic is written back only when its type
     * differs; if none is found a new one is added. The deleted flag is not changed here;
     * restoreSubscription is the method in this class that clears it.
     */
    private SystemSubscription registerConsumer(EventTopic topic, ru.alrevia.esb.system.jpa.entity.System system, SubscriptionType type)
            throws Exception
    {
        SystemSubscription systemSubscription = null;
        try {
            systemSubscription = getSystemSubscriptionService().getBySystemAndTopic(system.getId(), topic.getId());
        } catch (NoResultException ignore) {}
        if (systemSubscription != null) {
            if(!systemSubscription.getType().equals(type)) {
                systemSubscription.setType(type);
                getSystemSubscriptionService().update(systemSubscription);
            }
        } else {
            systemSubscription = getSystemSubscriptionService().add(system, topic, type);
        }
        return systemSubscription;
    }

    /**
     * Soft-deletes the subscription and returns the entity as fetched before the flag change. An
     * unknown system, a missing or deleted topic, or a missing subscription each raise their own
     * exception.
     */
    public SystemSubscription unsubscribe(String systemUUID, String topicName) throws Exception {
        ru.alrevia.esb.system.jpa.entity.System system = null;

        try {
            system = getSystemService().getByUuid(systemUUID);
        } catch (NoResultException e) {
            LOG.error("System not found "+systemUUID, e);
            throw new SystemNotFound(e);
        }

        EventTopic topic = getActualTopic(topicName);

        // If getByUuid returns null without throwing, this check fails and the method returns
        // null.
        if (system != null && topic != null) {
            try {
                SystemSubscription systemSubscription = getSystemSubscriptionService().getBySystemAndTopic(system.getId(), topic.getId());
                getSystemSubscriptionService().markAsDeleted(systemSubscription.getId(),true);
                return systemSubscription;
            } catch (NoResultException e) {
                LOG.warn("Subscription not found for system="+systemUUID+" topic="+topicName, e);
                throw new SubscriptionNotFound();
            }
        }
        return null;
    }

    /**
     * Unlike getActualTopic, the lookup is not passed a deleted filter.
     */
    public EventTopic getTopic(String topicName) throws TopicNotFound {
        try {
            return getEventTopicService().getByName(topicName);
        } catch (NoResultException e) {
            LOG.error("Topic not found", e);
            throw new TopicNotFound(e);
        }
    }

    /**
     * Only a topic whose deleted flag is false is returned; a soft-deleted one raises
     * TopicNotFound just like a missing one.
     */
    public EventTopic getActualTopic(String topicName) throws TopicNotFound {
        EventTopic topic = null;
        try {
            topic = getEventTopicService().getByNameAndDeleted(topicName, false);
        } catch (NoResultException e) {
            LOG.error("Topic not found", e);
            throw new TopicNotFound(e);
        }
        return topic;
    }

    /**
     * Passes the topic id straight to the subscription service; nothing here throws TopicNotFound,
     * and topic must be non-null.
     */
    public List<SystemSubscription> getTopicSubscriptions(EventTopic topic) throws TopicNotFound {
        return getSystemSubscriptionService().getByTopic(topic.getId());
    }

    /**
     * Looks the service up through the bundle context of the bundle that loaded this class and
     * caches it; if the lookup returns null, nothing is cached and the next call tries again.
     */
    public SystemService getSystemService() {
        if(systemService == null) {
            systemService = (SystemService) OSGIUtils.getServiceReference(FrameworkUtil.getBundle(TopicProcessor.class).getBundleContext(),
                    SystemService.class.getName());
        }
        return systemService;
    }

    /**
     * Resolved and cached the same way as getSystemService.
     */
    public SystemSubscriptionService getSystemSubscriptionService() {
        if(systemSubscriptionService == null) {
            systemSubscriptionService = (SystemSubscriptionService) OSGIUtils.getServiceReference(FrameworkUtil.getBundle(TopicProcessor.class).getBundleContext(),
                    SystemSubscriptionService.class.getName());
        }
        return systemSubscriptionService;
    }

    /**
     * Resolved and cached the same way as getSystemService.
     */
    public EventTopicService getEventTopicService() {
        if(eventTopicService == null) {
            eventTopicService = (EventTopicService) OSGIUtils.getServiceReference(FrameworkUtil.getBundle(TopicProcessor.class).getBundleContext(),
                    EventTopicService.class.getName());
        }
        return eventTopicService;
    }

    /**
     * Resolved and cached the same way as getSystemService.
     */
    public PermissionService getPermissionService() {
        if(permissionService == null) {
            permissionService = (PermissionService) OSGIUtils.getServiceReference(FrameworkUtil.getBundle(TopicProcessor.class).getBundleContext(),
                    PermissionService.class.getName());
        }
        return permissionService;
    }

}
