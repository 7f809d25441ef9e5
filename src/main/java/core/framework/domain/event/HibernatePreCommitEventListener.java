/*
 * Logs insert, update and delete events that Hibernate raises while the transaction is still open,
 * both before and after each write reaches the datastore. Each event gives one info line built by
 * describe, and the post-commit listener uses the same method. The pre-event handlers return
 * false, so no write is ever vetoed. There is no pre-delete handler, so a delete logs only its
 * post-delete line.
 */
package core.framework.domain.event;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * 说明：事务内的Hibernate事件监听器（写入前与写入后），逐个事件记录一行日志，不否决任何操作
 *
 */
public class HibernatePreCommitEventListener implements PreInsertEventListener, PreUpdateEventListener,
        PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {

    private static final Log LOG = LogFactory.getLog(HibernatePreCommitEventListener.class);

    @Override
    public boolean onPreInsert(PreInsertEvent event) {
        LOG.info(describe(EventType.PRE_INSERT, event.getPersister(), event.getId()));
        // In Hibernate, returning true from a pre-event vetoes the insert. Returning false lets it
        // go ahead.
        return false;
    }

    @Override
    public boolean onPreUpdate(PreUpdateEvent event) {
        LOG.info(describe(EventType.PRE_UPDATE, event.getPersister(), event.getId()));
        // As with insert, returning false lets the update go ahead instead of vetoing it.
        return false;
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        LOG.info(describe(EventType.POST_INSERT, event.getPersister(), event.getId()));
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        LOG.info(describe(EventType.POST_UPDATE, event.getPersister(), event.getId()));
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        LOG.info(describe(EventType.POST_DELETE, event.getPersister(), event.getId()));
    }

    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        // False keeps these callbacks tied to the in-transaction events, so Hibernate does not
        // also queue this listener for after commit.
        return false;
    }

    /**
     * 日志行：“事件类型 实体名#主键”
     */
    static String describe(EventType<?> eventType, EntityPersister persister, Serializable id) {
        // The event type's string form is its name. For example, PRE_INSERT with entity
        // example.Book and id 7 gives "pre-insert example.Book#7".
        return eventType + " " + persister.getEntityName() + "#" + id;
    }
}
