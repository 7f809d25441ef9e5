/*
 * Logs entity inserts, updates and deletes that Hibernate reports after the transaction ends. A
 * successful commit gives an info line, and a failed commit gives a warn line with the same text.
 * It reuses the pre-commit listener's describe format, for example "post-commit-insert
 * example.Book#7". The test expects these lines to appear only once the transaction has committed.
 */
package core.framework.domain.event;

import static core.framework.domain.event.HibernatePreCommitEventListener.describe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostCommitDeleteEventListener;
import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;

/**
 * 说明：事务提交后的Hibernate事件监听器，逐个事件记录一行日志；提交失败时记录警告
 *
 */
public class HibernatePostCommitEventListener implements PostCommitInsertEventListener,
        PostCommitUpdateEventListener, PostCommitDeleteEventListener {

    private static final Log LOG = LogFactory.getLog(HibernatePostCommitEventListener.class);

    @Override
    public void onPostInsert(PostInsertEvent event) {
        LOG.info(describe(EventType.POST_COMMIT_INSERT, event.getPersister(), event.getId()));
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        LOG.info(describe(EventType.POST_COMMIT_UPDATE, event.getPersister(), event.getId()));
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        LOG.info(describe(EventType.POST_COMMIT_DELETE, event.getPersister(), event.getId()));
    }

    /**
     * The text is the same as the success line, so only the warn level shows that the commit
     * failed.
     */
    @Override
    public void onPostInsertCommitFailed(PostInsertEvent event) {
        LOG.warn(describe(EventType.POST_COMMIT_INSERT, event.getPersister(), event.getId()));
    }

    @Override
    public void onPostUpdateCommitFailed(PostUpdateEvent event) {
        LOG.warn(describe(EventType.POST_COMMIT_UPDATE, event.getPersister(), event.getId()));
    }

    @Override
    public void onPostDeleteCommitFailed(PostDeleteEvent event) {
        LOG.warn(describe(EventType.POST_COMMIT_DELETE, event.getPersister(), event.getId()));
    }

    /**
     * Returning true for every persister asks Hibernate to queue these callbacks for all entities
     * until the transaction finishes.
     */
    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return true;
    }
}
