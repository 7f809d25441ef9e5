/*
 * Callback that MongodbJPAConfig runs, in order, on the mongodb persistence unit info after its
 * defaults are set.
 */
package core.framework.domain.jpa.mongodb.config;

import core.framework.domain.configuration.ConfigurablePersistenceUnitInfo;

/**
 * 说明：定制对{@link ConfigurablePersistenceUnitInfo}的持久化单元定制接口
 *
 */
@FunctionalInterface
public interface MongodbPersistenceUnitCustomizer {
    void customize(ConfigurablePersistenceUnitInfo persistenceUnitInfo);
}
