/*
 * Stores, looks up, edits and deletes event topic rows through Hibernate, opening a fresh session
 * from the injected session factory for each public call and committing one transaction in it.
 * Lookups by id, by name, or by name plus deleted flag share private query builders. The get
 * variants use getSingleResult, so they throw when no row or several rows match, while the fetch
 * variants return an empty Optional when no row matches. Removing a topic also deletes its
 * permissions and subscriptions in the same session through the injected permission and
 * subscription services, and marking a topic deleted flags its subscriptions the same way. The
 * session factory must be set before any data call.
 */
package ru.alrevia.esb.system.core.events.jpa.impl;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

import ru.alrevia.esb.system.core.events.jpa.EventTopicService;
import ru.alrevia.esb.system.core.events.jpa.SystemSubscriptionService;
import ru.alrevia.esb.system.core.events.jpa.entity.EventTopic;
import ru.alrevia.esb.system.core.permission.jpa.PermissionService;

/**
 * Сервис для управления записями о событиях
 */
public class EventTopicServiceImpl implements EventTopicService {

	private static final Log LOG = LogFactory.getLog(EventTopicServiceImpl.class);
	/**
	 * Set through setSessionFactory; getSession dereferences it, so every data method fails until
	 * it is set.
	 */
	private SessionFactory sessionFactory;
	/**
	 * Used only by processRemove, to drop the permissions tied to a topic before the topic row is
	 * deleted.
	 */
	private PermissionService permissionService;
	/**
	 * Receives this class's open session, so subscription deletes and deleted-flag updates join
	 * the same transaction as the topic change.
	 */
	private SystemSubscriptionService systemSubscriptionService;
	
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * Получение сессии
	 */
	public org.hibernate.Session getSession() {
		// Opens a new session on every call instead of reusing one; each caller closes it through
		// try-with-resources, so entities returned from this class are detached.
		return sessionFactory.openSession();
	}
	
	public PermissionService getPermissionService() {
		return permissionService;
	}
	
	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	public SystemSubscriptionService getSystemSubscriptionService() {
		return systemSubscriptionService;
	}

	public void setSystemSubscriptionService(
			SystemSubscriptionService systemSubscriptionService) {
		this.systemSubscriptionService = systemSubscriptionService;
	}
	
	@Override
	public List<EventTopic> list() {
		List<EventTopic> list;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			CriteriaQuery<EventTopic> cq = 
					s.getCriteriaBuilder()
					.createQuery(EventTopic.class);
			// No where clause, so every topic row is returned, including rows flagged deleted.
			cq.from(EventTopic.class);
			list = s.createQuery(cq).getResultList();
	
			s.getTransaction().commit();
			s.close();
		}
		
		return list;
	}

	@Override
	public List<EventTopic> listByDeleted(boolean deleted) {
		List<EventTopic> list;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
						
			CriteriaBuilder builder = s.getCriteriaBuilder(); 
			CriteriaQuery<EventTopic> cq = 
					s.getCriteriaBuilder()
					.createQuery(EventTopic.class);
			Root<EventTopic> root = cq.from(EventTopic.class);
			// Attribute names are passed as strings, so renaming the entity field breaks this only
			// at runtime, when the path is resolved.
			cq.where(builder.equal(root.get("deleted"), deleted));
			list = s.createQuery(cq).getResultList();
	
			s.getTransaction().commit();
			s.close();
		}
		
		return list;
	}

	@Override
	public EventTopic get(long id) {
		EventTopic eventTopic;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			Query<EventTopic> query = prepareQueryGet(s, id);
			// Throws if no topic has this id; fetch is the variant that returns empty instead.
			eventTopic = query.getSingleResult();
			
			s.getTransaction().commit();
			s.close();
		}
		
		return eventTopic;
	}

	@Override
	public Optional<EventTopic> fetch(long id) {
		Optional<EventTopic> eventTopic;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			Query<EventTopic> query = prepareQueryGet(s, id);
			// Returns an empty Optional when no row matches; a second matching row still throws.
			eventTopic = query.uniqueResultOptional();
			
			s.getTransaction().commit();
			s.close();
		}
		
		return eventTopic;
	}
	
	private Query<EventTopic> prepareQueryGet(org.hibernate.Session s, long id) {
		CriteriaBuilder builder = s.getCriteriaBuilder();
		CriteriaQuery<EventTopic> criteriaQuery = builder.createQuery(EventTopic.class);
		Root<EventTopic> root = criteriaQuery.from(EventTopic.class);			
		criteriaQuery.where(builder.equal(root.get("id"), id));
		Query<EventTopic> query = s.createQuery(criteriaQuery);
		return query;
	}

	@Override
	public EventTopic getByName(String name) {
		EventTopic eventTopic;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			Query<EventTopic> query = prepareQueryGetByName(s, name);
			eventTopic = query.getSingleResult();
			
			s.getTransaction().commit();
			s.close();
		}
		
		return eventTopic;
	}

	@Override
	public Optional<EventTopic> fetchByName(String name) {
		Optional<EventTopic> eventTopic;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			Query<EventTopic> query = prepareQueryGetByName(s, name);
			eventTopic = query.uniqueResultOptional();
			
			s.getTransaction().commit();
			s.close();
		}
		
		return eventTopic;
	}
	
	private Query<EventTopic> prepareQueryGetByName(org.hibernate.Session s, String name) {
		CriteriaBuilder builder = s.getCriteriaBuilder();
		CriteriaQuery<EventTopic> criteriaQuery = builder.createQuery(EventTopic.class);
		Root<EventTopic> root = criteriaQuery.from(EventTopic.class);			
		// Matches on name alone, deleted or not, so if one name exists both as a deleted and as a
		// live row, the single-result callers throw.
		criteriaQuery.where(builder.equal(root.get("name"), name));
		Query<EventTopic> query = s.createQuery(criteriaQuery);
		return query;
	}

	@Override
	public EventTopic getByNameAndDeleted(String name, boolean deleted) {
		EventTopic eventTopic;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			Query<EventTopic> query = prepareQueryGetByNameAndDeleted(s, name, deleted);
			eventTopic = query.getSingleResult();
			
			s.getTransaction().commit();
			s.close();
		}
		
		return eventTopic;
	}

	@Override
	public Optional<EventTopic> fetchByNameAndDeleted(String name, boolean deleted) {
		Optional<EventTopic> eventTopic;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			Query<EventTopic> query = prepareQueryGetByNameAndDeleted(s, name, deleted);
			eventTopic = query.uniqueResultOptional();
			
			s.getTransaction().commit();
			s.close();
		}
		
		return eventTopic;
	}
	
	private Query<EventTopic> prepareQueryGetByNameAndDeleted(org.hibernate.Session s, String name, boolean deleted) {
		CriteriaBuilder builder = s.getCriteriaBuilder();
		CriteriaQuery<EventTopic> criteriaQuery = builder.createQuery(EventTopic.class);
		Root<EventTopic> root = criteriaQuery.from(EventTopic.class);			
		criteriaQuery.where(
				builder.and(
						builder.equal(root.get("name"), name),
						builder.equal(root.get("deleted"), deleted)
					)
				);
		Query<EventTopic> query = s.createQuery(criteriaQuery);
		return query;
	}

	@Override
	public EventTopic add(EventTopic eventTopic) {
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
	
			s.persist(eventTopic);
			s.getTransaction().commit();
			
			s.close();
		}
		
		return eventTopic;
	}

	@Override
	public EventTopic add(String name, String createdBy) {
		EventTopic eventTopic = new EventTopic();
		eventTopic.setName(name);
		// Only the name and creation fields are set here; the edit fields and the deleted flag
		// keep the entity's own defaults.
		eventTopic.setCreateDate(new Date());
		eventTopic.setCreatedBy(createdBy);
		return add(eventTopic);
	}

	@Override
	public EventTopic update(EventTopic eventTopic) {
		// Existence is checked by id in a separate session: present means update, absent means
		// persist. For example, an instance with id 5 and no row 5 is inserted rather than
		// updated.
		Optional<EventTopic> topicOldOpt = fetch(eventTopic.getId());
		return save(eventTopic, topicOldOpt.isPresent());
	}

	@Override
	public EventTopic update(long id, String name, String editedBy) {
		// get throws for an unknown id, so nothing is saved in that case; the create date and
		// author are copied back unchanged and the edit stamp becomes the current time.
		EventTopic eventTopic = get(id);
		fillModel(eventTopic, name, eventTopic.getCreateDate(),
				eventTopic.getCreatedBy(), new Date(), editedBy);
		return save(eventTopic, true);
	}
	
	/**
	 * Overwrites the name and all four audit fields; the deleted flag is left as it was.
	 */
	private void fillModel(
			EventTopic eventTopic,
			String name,
			Date createDate,
			String createdBy,
			Date editDate,
			String editedBy) {
		eventTopic.setName(name);
		eventTopic.setCreateDate(createDate);
		eventTopic.setCreatedBy(createdBy);
		eventTopic.setEditDate(editDate);
		eventTopic.setEditedBy(editedBy);
	}
	
	private EventTopic save(EventTopic topic, boolean isExist) {
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
	
			// isExist picks between update, which reattaches an instance loaded elsewhere, and
			// persist, which inserts a new row.
			if (isExist) {
				s.update(topic);
			} else {
				s.persist(topic);
			}
			s.getTransaction().commit();
			
			s.close();
		}
		return topic;
	}
	
	@Override
	public void remove(EventTopic eventTopic) {
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();

			processRemove(s, eventTopic);
			
			s.getTransaction().commit();
			s.close();
		}
	}
	
	private void processRemove(org.hibernate.Session s, EventTopic eventTopic) {
		// Permissions are keyed by the topic id with the kind event-topic; the flush sends those
		// deletes to the database before the subscription query runs.
		permissionService.removeAll(s, eventTopic.getId(), "event-topic");
		s.flush();
		// The second flush puts the subscription deletes ahead of the topic delete within the
		// transaction.
		systemSubscriptionService.removeByTopic(s, eventTopic.getId());
		s.flush();
		// merge returns the instance managed by s, because the argument may come from another
		// session; that managed copy is the one deleted.
		s.delete(EventTopic.class.getName(), s.merge(eventTopic));
	}
	
	@Override
	public void remove(long id) {
        try(org.hibernate.Session s = getSession()) {
        	s.getTransaction().begin();

        	// get loads the topic in its own session, so the instance given to processRemove is
        	// detached; processRemove merges it into s before deleting it. The permission,
        	// subscription and topic deletes all commit together in s.
        	EventTopic eventTopic = get(id);
    		processRemove(s, eventTopic);
    		
    		s.getTransaction().commit();
			s.close();
		}
		
	}

	@Override
	public void markAsDeleted(long id, boolean deleted) {
        try(org.hibernate.Session s = getSession()) {
        	s.getTransaction().begin();

        	// get loads the topic in its own session and throws for an unknown id before any
        	// subscription is touched.
        	EventTopic eventTopic = get(id);
    		// Subscriptions of this topic receive the same flag inside s; after the flush the
    		// topic's own flag is merged, so both changes commit together.
    		systemSubscriptionService.markAsDeletedByTopic(s, eventTopic.getId(), deleted);
    		s.flush();
    		eventTopic.setDeleted(deleted);
    		s.merge(eventTopic);
    		
    		s.getTransaction().commit();
			s.close();
		}
	}

	@Override
	public int clean() {
		// Each topic is removed through remove(EventTopic) in its own session and transaction, so
		// a failure part way leaves the earlier removals committed. The count is the size of the
		// list found: three flagged topics return 3.
		List<EventTopic> listToDelete = listByDeleted(true);
		listToDelete.forEach(t -> this.remove(t));
		return listToDelete.size();
	}
}
