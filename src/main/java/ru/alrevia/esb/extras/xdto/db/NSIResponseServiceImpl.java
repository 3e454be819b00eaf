/*
 * Keeps NSI request and response records in a database through Hibernate, using one short-lived
 * session and transaction per call. A record is usually added with its request first and later
 * completed by update with the response and a new state. Readers fetch either the whole row or a
 * single column by id, and removeLast purges rows by request age. The session factory set through
 * the setter is the only shared state and must be set before any other call. Single-row reads use
 * getSingleResult, so an unknown id raises NoResultException everywhere except
 * getNSIResponseAndStateById.
 */
package ru.alrevia.esb.extras.xdto.db;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.alrevia.esb.extras.xdto.db.dto.NSIResponseAndState;
import ru.alrevia.esb.extras.xdto.db.entity.NSIResponse;

public class NSIResponseServiceImpl implements NSIResponseService {

    private SessionFactory sessionFactory;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Opens a new session on every call, so each method below works in its own session and
     * transaction; if the factory was never set, this throws a NullPointerException.
     */
    public Session getSession() {
        return sessionFactory.openSession();
    }

    @Override
    public List<NSIResponse> list() {
        List<NSIResponse> nsiResponseList;
        try (Session s = getSession()) {
            s.getTransaction().begin();
            // A query with only a root and no where clause returns every row of the table.
            CriteriaQuery<NSIResponse> cq = s.getCriteriaBuilder().createQuery(NSIResponse.class);
            cq.from(NSIResponse.class);
            nsiResponseList = s . createQuery (cq) . getResultList ();
            s . getTransaction () . commit ();
            s.close();
        }
        return nsiResponseList;
    }

    @Override
    public String getIdByState(String state) {
        String id;
        try (Session s = getSession()) {
            s.getTransaction().begin();
            CriteriaQuery<String> cq = s.getCriteriaBuilder().createQuery(String.class);
            Root<NSIResponse> c = cq.from(NSIResponse.class);
            // If several rows share the state, getSingleResult throws NonUniqueResultException; if
            // none match, it throws NoResultException.
            cq.select(c.get("id")).where(s.getCriteriaBuilder().equal(c.get("state"), state));

            id = s.createQuery(cq).getSingleResult();
            s.getTransaction().commit();
        }
        return id;
    }

    @Override
    public NSIResponse get(String id) {
        NSIResponse nsiResponse;
        try (Session s = getSession()) {
            s.getTransaction().begin();
            CriteriaBuilder builder = s.getCriteriaBuilder();
            CriteriaQuery<NSIResponse> criteriaQuery = builder.createQuery(NSIResponse.class);
            Root<NSIResponse> root = criteriaQuery.from(NSIResponse.class);

            criteriaQuery.where(builder.equal(root.get("id"), id));
            nsiResponse = s.createQuery(criteriaQuery).getSingleResult();
            s.getTransaction().commit();
            s.close();
        }
        return nsiResponse;
    }

    @Override
    public String getResponseById(String id) {
        String response;
        try (Session s = getSession()){
            s.getTransaction().begin();
            CriteriaBuilder builder = s.getCriteriaBuilder();
            CriteriaQuery<String> criteriaQuery = builder.createQuery(String.class);
            Root<NSIResponse> root = criteriaQuery.from(NSIResponse.class);
            // Selects only the response column, so a row whose response is still unset comes back
            // as null rather than failing.
            criteriaQuery.select(root.get("response")).where(builder.equal(root.get("id"), id));
            response = s.createQuery(criteriaQuery).getSingleResult();
            s.getTransaction().commit();
            s.close();
        }
        return response;
    }

    @Override
    public String getOriginById(String id) {
        String origin;
        try (Session s = getSession()){
            s.getTransaction().begin();
            CriteriaBuilder builder = s.getCriteriaBuilder();
            CriteriaQuery<String> criteriaQuery = builder.createQuery(String.class);
            Root<NSIResponse> root = criteriaQuery.from(NSIResponse.class);
            criteriaQuery.select(root.get("origin")).where(builder.equal(root.get("id"), id));
            origin = s.createQuery(criteriaQuery).getSingleResult();
            s.getTransaction().commit();
            s.close();
        }
        return origin;
    }

    @Override
    public  NSIResponseAndState getNSIResponseAndStateById(String id) {
        try {
            NSIResponseAndState nsiResponseAndState;
            try (Session s = getSession()) {
                s.getTransaction().begin();
                CriteriaBuilder builder = s.getCriteriaBuilder();
                CriteriaQuery<NSIResponseAndState> criteriaQuery = builder.createQuery
                        (NSIResponseAndState.class);
                Root<NSIResponse> root = criteriaQuery.from(NSIResponse.class);
                // construct needs an NSIResponseAndState constructor that takes state and then
                // response, in that order, matching the two selected paths.
                criteriaQuery.select(builder.construct(
                        NSIResponseAndState.class, root.get("state"), root.get("response")
                )).where(builder.equal(root.get("id"), id));
                nsiResponseAndState = s.createQuery(criteriaQuery).getSingleResult();
                s.getTransaction().commit();
                s.close();
            }
            return nsiResponseAndState;
        } catch (NoResultException e) {
            // unknown id: hand back an empty holder instead of failing
            return new NSIResponseAndState();
        }
    }

    @Override
    public List<NSIResponse> getByRequestTime(LocalDateTime requestTime) {
        List<NSIResponse> nsiResponseList = null;
        try (Session s = getSession()){
            s.getTransaction().begin();
            CriteriaBuilder builder = s.getCriteriaBuilder();
            CriteriaQuery<NSIResponse> criteriaQuery = builder.createQuery(NSIResponse.class);
            Root<NSIResponse> root = criteriaQuery.from(NSIResponse.class);
            // lessThan is strict, so a row whose request time equals the cutoff is not returned.
            criteriaQuery.where(builder.lessThan(root.get("requestTime"), requestTime));
            nsiResponseList = s.createQuery(criteriaQuery).getResultList();
            s.getTransaction().commit();
            s.close();
        }
        return nsiResponseList;
    }

    @Override
    public NSIResponse add(NSIResponse nsiResponse) {
        try (Session s = getSession()) {
            s.getTransaction().begin();
            // persist inserts the given object, which the caller gets back once the transaction
            // commits.
            s.persist(nsiResponse);
            s.getTransaction().commit();
            s.close();
        }
        return nsiResponse;
    }

    @Override
    public NSIResponse add(String id, String state, String request, String response, String origin) {
        NSIResponse nsiResponse = new NSIResponse();
        nsiResponse.setId(id);
        nsiResponse.setState(state);
        // now() is read separately for the request time and the response time, so the two can
        // differ slightly even though both are set in one call.
        nsiResponse.setRequestTime(LocalDateTime.now());
        nsiResponse.setRequest(request);
        nsiResponse.setResponseTime(LocalDateTime.now());
        nsiResponse.setResponse(response);
        nsiResponse.setOrigin(origin);
        add(nsiResponse);
        return nsiResponse;
    }

    @Override
    public void add(String id, String state, String request, String origin) {
        NSIResponse nsiResponse = new NSIResponse();
        nsiResponse.setId(id);
        nsiResponse.setState(state);
        // Response and response time are left unset here; update fills them in once the answer
        // arrives.
        nsiResponse.setRequestTime(LocalDateTime.now());
        nsiResponse.setRequest(request);
        nsiResponse.setOrigin(origin);
        add(nsiResponse);
    }

    @Override
    public NSIResponse update(String id, String response, String state) {
        // get loads the row in its own session, so an unknown id throws NoResultException before
        // anything is written; the loaded object is then changed outside any session.
        NSIResponse nsiResponse = get(id);
        nsiResponse.setState(state);
        nsiResponse.setResponseTime(LocalDateTime.now());
        nsiResponse.setResponse(response);
        try(Session s = getSession()) {
            s.getTransaction().begin();
            // update reattaches the changed object to this session and writes its state at commit.
            s.update(nsiResponse);
            s.getTransaction().commit();
            s.close();
        }
        return nsiResponse;
    }


    @Override
    public void remove(String id) {
        try (Session s = getSession()) {
            s.getTransaction().begin();
            // The row is loaded through get in a separate session and then deleted in this one; an
            // unknown id ends with NoResultException and nothing is deleted.
            NSIResponse nsiResponse = get(id);
            s.delete(NSIResponse.class.getName(), nsiResponse);
            s.getTransaction().commit();
            s.close();
        }
    }

    /**
     * Deletes all responses whose request time is older than the given number of seconds.
     */
    @Override
    public void removeLast(long timeout) {
        try(Session s = getSession()) {
            s.getTransaction().begin();
            // Example: with timeout 3600 at 12:00 the cutoff is 11:00, so rows requested before
            // 11:00 are deleted and a row at exactly 11:00 stays.
            LocalDateTime date = LocalDateTime.now().minusSeconds(timeout);
            // The matching rows come from getByRequestTime in another session and are deleted one
            // by one here, all within this session's single transaction.
            List<NSIResponse> nsiResponseList = getByRequestTime(date);
            for (NSIResponse nsiResponse : nsiResponseList) {
                s.delete(NSIResponse.class.getName(), nsiResponse);
            }
            s.getTransaction().commit();
            s.close();
        }
    }
}
