/*
 * Reads, creates, edits and deletes subscriptions that link a system to an event topic, using
 * Hibernate criteria queries. Most public methods open their own session with one transaction. The
 * overloads that take a Session run inside the caller's session and leave transaction control to
 * it; topic removal and topic soft-deletion use them to carry the change over to subscriptions.
 * Creating a subscription first asks the permission service whether the system holds the subscribe
 * permission on the topic, and refuses if it does not. Lookups by system or topic use inner joins
 * on the system and eventTopic associations.
 */
package ru.alrevia.esb.system.core.events.jpa.impl;

import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.alrevia.esb.system.core.events.common.SubscriptionType;
import ru.alrevia.esb.system.core.events.jpa.SystemSubscriptionService;
import ru.alrevia.esb.system.core.events.jpa.entity.EventTopic;
import ru.alrevia.esb.system.core.events.jpa.entity.SystemSubscription;
import ru.alrevia.esb.system.core.permission.jpa.PermissionService;

/**
 * Сервис подписок
 */
public class SystemSubscriptionServiceImpl implements SystemSubscriptionService {

	/**
	 * Each getSession call opens a fresh session from this factory; no session is shared between
	 * calls.
	 */
	private SessionFactory sessionFactory;
	/**
	 * Consulted only by add, to check the subscribe permission.
	 */
	private PermissionService permissionService;
	
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * Получение сессии
	 */
	public org.hibernate.Session getSession() {
		return sessionFactory.openSession();
	}
	
	public PermissionService getPermissionService() {
		return permissionService;
	}
	
	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}
	
	@Override
	public List<SystemSubscription> list() {
		List<SystemSubscription> list;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			CriteriaQuery<SystemSubscription> cq = 
					s.getCriteriaBuilder()
					.createQuery(SystemSubscription.class);
			// No filter, so subscriptions are returned whether they are flagged deleted or not.
			cq.from(SystemSubscription.class);
			list = s.createQuery(cq).getResultList();
	
			s.getTransaction().commit();
			s.close();
		}
		
		return list;
	}
	
	@Override
	public List<SystemSubscription> listByDeleted(boolean deleted) {
		List<SystemSubscription> list;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
						
			CriteriaBuilder builder = s.getCriteriaBuilder(); 
			CriteriaQuery<SystemSubscription> criteriaQuery = 
					builder.createQuery(SystemSubscription.class); 
			Root<SystemSubscription> root = criteriaQuery.from(SystemSubscription.class);
			
			criteriaQuery.where(builder.equal(root.get("deleted"), deleted));
			list = s.createQuery(criteriaQuery).getResultList();
	
			s.getTransaction().commit();
			s.close();
		}
		
		return list;
	}

	@Override
	public SystemSubscription get(long id) {
		SystemSubscription systemSubscriptionRegistry;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			CriteriaBuilder builder = s.getCriteriaBuilder();
			CriteriaQuery<SystemSubscription> criteriaQuery = 
					builder.createQuery(SystemSubscription.class); 
			Root<SystemSubscription> root = criteriaQuery.from(SystemSubscription.class);
			
			criteriaQuery.where(builder.equal(root.get("id"), id));
			// getSingleResult throws when no subscription has this id, so remove and markAsDeleted
			// fail before they change anything.
			systemSubscriptionRegistry = s.createQuery(criteriaQuery).getSingleResult(); 
			
			s.getTransaction().commit();
			s.close();
		}
		
		return systemSubscriptionRegistry;
	}

	@Override
	public List<SystemSubscription> getBySystem(long systemId) {
		List<SystemSubscription> list;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			CriteriaBuilder builder = s.getCriteriaBuilder();
			CriteriaQuery<SystemSubscription> criteriaQuery = 
					builder.createQuery(SystemSubscription.class); 
			Root<SystemSubscription> root = criteriaQuery.from(SystemSubscription.class);
			// root.join defaults to an inner join, so only subscriptions with a linked system can
			// match; the system's id is compared here.
			Join<SystemSubscription, ru.alrevia.esb.system.jpa.entity.System> systemJoin = root.join("system");
			
			criteriaQuery.where(builder.equal(systemJoin.get("id"), systemId));
			list = s.createQuery(criteriaQuery).getResultList(); 
			
			s.getTransaction().commit();
			s.close();
		}
		
		return list;
	}
	
	@Override
	public SystemSubscription getBySystemAndTopic(long systemId, long eventTopicId) {
		SystemSubscription systemSubscriptionRegistry;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			CriteriaBuilder builder = s.getCriteriaBuilder();
			CriteriaQuery<SystemSubscription> criteriaQuery = 
					builder.createQuery(SystemSubscription.class); 
			Root<SystemSubscription> root = criteriaQuery.from(SystemSubscription.class);
			Join<SystemSubscription, ru.alrevia.esb.system.jpa.entity.System> systemJoin = root.join("system");
			Join<SystemSubscription, EventTopic> eventTopicJoin = root.join("eventTopic");
			
			// Both ids must match; getSingleResult throws if no such pair exists or if more than
			// one subscription links the same system and topic.
			criteriaQuery.where(
					builder.and(
							builder.equal(systemJoin.get("id"), systemId),
							builder.equal(eventTopicJoin.get("id"), eventTopicId)
					));
			
			systemSubscriptionRegistry = s.createQuery(criteriaQuery).getSingleResult(); 
			
			s.getTransaction().commit();
			s.close();
		}
		
		return systemSubscriptionRegistry;
	}
	
	@Override
	public List<SystemSubscription> getByTopic(long eventTopicId) {
		List<SystemSubscription> list;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			list = getByTopic(s, eventTopicId);
			
			s.getTransaction().commit();
			s.close();
		}
		
		return list;
	}
	
	/**
	 * Runs in the caller's session and opens no transaction. The returned entities are managed by
	 * s, and removeByTopic and markAsDeletedByTopic depend on that to delete or update them in the
	 * same session.
	 */
	public List<SystemSubscription> getByTopic(org.hibernate.Session s, long eventTopicId) {
		CriteriaBuilder builder = s.getCriteriaBuilder();
		CriteriaQuery<SystemSubscription> criteriaQuery = 
				builder.createQuery(SystemSubscription.class); 
		Root<SystemSubscription> root = criteriaQuery.from(SystemSubscription.class);
		Join<SystemSubscription, EventTopic> eventTopicJoin = root.join("eventTopic");
		
		criteriaQuery.where(
				builder.equal(eventTopicJoin.get("id"), eventTopicId)
		);
		
		return s.createQuery(criteriaQuery).getResultList(); 
	}
	
	@Override
	public List<SystemSubscription> getByTopicAndType(long eventTopicId, SubscriptionType type) {
		List<SystemSubscription> list;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			CriteriaBuilder builder = s.getCriteriaBuilder();
			CriteriaQuery<SystemSubscription> criteriaQuery = 
					builder.createQuery(SystemSubscription.class); 
			Root<SystemSubscription> root = criteriaQuery.from(SystemSubscription.class);
			Join<SystemSubscription, EventTopic> eventTopicJoin = root.join("eventTopic");
			
			criteriaQuery.where(
					builder.and(
							builder.equal(root.get("type"), type),
							builder.equal(eventTopicJoin.get("id"), eventTopicId)
					));
			
			list = s.createQuery(criteriaQuery).getResultList(); 
			
			s.getTransaction().commit();
			s.close();
		}
		
		return list;
	}
	
	@Override
	public List<SystemSubscription> getByType(SubscriptionType type) {
		List<SystemSubscription> list;
		
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
			
			CriteriaBuilder builder = s.getCriteriaBuilder();
			CriteriaQuery<SystemSubscription> criteriaQuery = 
					builder.createQuery(SystemSubscription.class); 
			Root<SystemSubscription> root = criteriaQuery.from(SystemSubscription.class);

			criteriaQuery.where(builder.equal(root.get("type"), type));
			list = s.createQuery(criteriaQuery).getResultList(); 
			
			s.getTransaction().commit();
			s.close();
		}
		
		return list;
	}

	@Override
	public SystemSubscription add(SystemSubscription systemSubscriptionRegistry) 
			throws IllegalAccessException {
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
	        	        	
        	// The check passes the topic id as the resource with kind event-topic, the system id
        	// as a string with kind system, and the action subscribe. For example, system 7 on
        	// topic 3 needs the permission 3/event-topic/"7"/system/subscribe. If the check fails,
        	// the exception leaves before persist, so nothing is inserted.
        	if (!permissionService.existByAllParameters(
    				systemSubscriptionRegistry.getEventTopic().getId(), "event-topic",
    				String.valueOf(systemSubscriptionRegistry.getSystem().getId()), "system",
    				"subscribe")) {
        		throw new IllegalAccessException("No permission to subscribe");
        	}
		
        	s.persist(systemSubscriptionRegistry);
			s.getTransaction().commit();
			
			s.close();
		}
        
        return systemSubscriptionRegistry;
	}
	
	@Override
	public SystemSubscription add(ru.alrevia.esb.system.jpa.entity.System system, EventTopic eventTopic,
			SubscriptionType type) throws IllegalAccessException {
		// The id and the deleted flag are left unset here, and the permission check in add still
		// applies.
		SystemSubscription systemSubscriptionRegistry =
				new SystemSubscription();
		systemSubscriptionRegistry.setSystem(system);
		systemSubscriptionRegistry.setEventTopic(eventTopic);
		systemSubscriptionRegistry.setType(type);
		return add(systemSubscriptionRegistry);
	}

	@Override
	public SystemSubscription update(SystemSubscription systemSubscriptionRegistry) {
	
		try(org.hibernate.Session s = getSession()) {
			s.getTransaction().begin();
	        // merge copies the state onto an instance managed by s; the method returns the
	        // caller's own object, not that managed copy.
	        s.merge(systemSubscriptionRegistry);
			s.getTransaction().commit();
			
			s.close();
		}
		
        return systemSubscriptionRegistry;
	}

	@Override
	public void remove(long id) {
        try(org.hibernate.Session s = getSession()) {
        	s.getTransaction().begin();

        	// get loads the subscription in a separate session, so the instance passed to delete
        	// is not managed by s; an unknown id throws before anything is deleted.
        	SystemSubscription systemSubscriptionRegistry = get(id);
    		s.delete(SystemSubscription.class.getName(), systemSubscriptionRegistry);
    		
    		s.getTransaction().commit();
			s.close();
		}
		
	}
	
	@Override
	public void removeByTopic(long eventTopicId) {
        try(org.hibernate.Session s = getSession()) {
        	s.getTransaction().begin();
        	
    		removeByTopic(s, eventTopicId);
    		
    		s.getTransaction().commit();
			s.close();
		}
	}
	
	@Override
	public void removeByTopic(Session s, long eventTopicId) {
		List<SystemSubscription> subscriptions = getByTopic(s, eventTopicId);
    	// Each subscription was loaded in s, so deleting it there only queues the delete; it
    	// reaches the database when the caller flushes or commits.
    	subscriptions.forEach(s::delete);
	}

	@Override
	public void markAsDeleted(long id, boolean deleted) {
        try(org.hibernate.Session s = getSession()) {
        	// get runs before the transaction begins and in its own session; update then attaches
        	// that detached instance to s, so the changed flag is written on commit.
        	SystemSubscription systemSubscription = get(id);
        	
        	s.getTransaction().begin();
        	systemSubscription.setDeleted(deleted);
			s.update(systemSubscription);   
    		s.getTransaction().commit();
			s.close();
		}
		
	}
	
	@Override
	public void markAsDeletedByTopic(long eventTopicId, boolean deleted) {
        try(org.hibernate.Session s = getSession()) {
    		s.getTransaction().begin();
    		markAsDeletedByTopic(s, eventTopicId, deleted);
    		s.getTransaction().commit();
			s.close();
		}
	}
	
	@Override
	public void markAsDeletedByTopic(Session s, long eventTopicId, boolean deleted) {
    	// Nothing is written if the topic has no subscriptions; otherwise every one receives the
    	// same flag, whatever its current value.
    	List<SystemSubscription> subscriptions = getByTopic(s, eventTopicId);
    	subscriptions.forEach(sb -> markAsDeletedProc(s,sb, deleted));
	}
	
	private void markAsDeletedProc(Session s, SystemSubscription subscription, boolean deleted) {
		subscription.setDeleted(deleted);
		// The subscription is already managed by s, so the change is written when the caller
		// flushes or commits s, as the topic service's markAsDeleted does.
		s.update(subscription);
	}

}
