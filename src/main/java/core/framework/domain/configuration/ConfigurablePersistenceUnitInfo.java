/*
 * A mutable JPA persistence unit that also carries the packages to scan for @Entity classes, which
 * ConfigurableEntityManagerFactoryBean reads before creating the provider. It also returns a
 * throwaway class loader where the parent class would throw.
 */
package core.framework.domain.configuration;

import org.springframework.instrument.classloading.SimpleThrowawayClassLoader;
import org.springframework.orm.jpa.persistenceunit.MutablePersistenceUnitInfo;

/**
 * 说明：可配置的JPA持久化单元描述，另记录{@link javax.persistence.Entity}扫描的包路径
 *
 */
public class ConfigurablePersistenceUnitInfo extends MutablePersistenceUnitInfo {
    /**
     * {@link javax.persistence.Entity}扫描的包路径
     */
    private String[] packagesToScan;

    public ConfigurablePersistenceUnitInfo(String persistenceUnitName) {
        setPersistenceUnitName(persistenceUnitName);
    }

    public String[] getPackagesToScan() {
        return packagesToScan;
    }

    /**
     * This is a varargs setter. If the value is left unset or set to null, the factory bean skips
     * scanning.
     */
    public void setPackagesToScan(String... packagesToScan) {
        this.packagesToScan = packagesToScan;
    }

    /**
     * 父类会抛出异常，而Hibernate会调用它
     */
    @Override
    public ClassLoader getNewTempClassLoader() {
        // Each call returns a new loader that uses the unit's class loader as its parent.
        return new SimpleThrowawayClassLoader(getClassLoader());
    }
}
