/*
 * Builds the JPA EntityManagerFactory from a ConfigurablePersistenceUnitInfo when Spring asks this
 * bean for its native factory. It first scans the unit's packages for @Entity classes and adds
 * them to the unit. It then instantiates the unit's persistence provider by class name and passes
 * it the unit and this bean's JPA property map. Finally it unwraps Hibernate's listener registry
 * and appends a listener for each property under the event-listener prefix. Scanning changes the
 * unit, so it has to happen before the provider reads the unit.
 */
package core.framework.domain.configuration;

import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.orm.jpa.AbstractEntityManagerFactoryBean;
import org.springframework.util.ClassUtils;

/**
 * 说明：由{@link ConfigurablePersistenceUnitInfo}构建{@link EntityManagerFactory}的工厂BEAN，
 * 并按JPA属性“hibernate.event.listener.&lt;事件类型&gt;”注册Hibernate事件监听器
 *
 */
public class ConfigurableEntityManagerFactoryBean extends AbstractEntityManagerFactoryBean {
    /**
     * The rest of a matching key is a Hibernate event-type name, and the value is a listener class
     * name. For example, the key "hibernate.event.listener.post-commit-insert" gives the name
     * "post-commit-insert".
     */
    private static final String EVENT_LISTENER_PREFIX = "hibernate.event.listener.";

    private final ConfigurablePersistenceUnitInfo persistenceUnitInfo;

    public ConfigurableEntityManagerFactoryBean(ConfigurablePersistenceUnitInfo persistenceUnitInfo) {
        this.persistenceUnitInfo = persistenceUnitInfo;
        setPersistenceUnitName(persistenceUnitInfo.getPersistenceUnitName());
    }

    @Override
    protected EntityManagerFactory createNativeEntityManagerFactory() {
//        1. 扫描包路径下的实体类
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        // The scanner was built with default filters off, so this filter is its only rule and it
        // matches @Entity classes only.
        scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        // If packagesToScan is null, scanning is skipped and only the class names already in the
        // unit are managed.
        if (persistenceUnitInfo.getPackagesToScan() != null) {
            for (String packageToScan : persistenceUnitInfo.getPackagesToScan()) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(packageToScan)) {
                    persistenceUnitInfo.addManagedClassName(candidate.getBeanClassName());
                }
            }
        }
//        2. 实例化持久化单元提供者，创建EntityManagerFactory
        PersistenceProvider provider = (PersistenceProvider) BeanUtils.instantiateClass(
                ClassUtils.resolveClassName(persistenceUnitInfo.getPersistenceProviderClassName(), getBeanClassLoader()));
        // The same map goes to the provider and is then walked again for listener keys.
        Map<String, Object> jpaProperties = getJpaPropertyMap();
        EntityManagerFactory entityManagerFactory = provider.createContainerEntityManagerFactory(persistenceUnitInfo, jpaProperties);
//        3. 注册事件监听器
        EventListenerRegistry registry = entityManagerFactory.unwrap(SessionFactoryImplementor.class)
                .getServiceRegistry().getService(EventListenerRegistry.class);
        jpaProperties.forEach((key, listener) -> {
            if (key.startsWith(EVENT_LISTENER_PREFIX)) {
                // Each matching key builds its own listener through a no-arg constructor and
                // appends it after the listeners already registered. If one class is named under
                // two event types, it becomes two separate objects.
                registry.appendListeners(EventType.resolveEventTypeByName(key.substring(EVENT_LISTENER_PREFIX.length())),
                        BeanUtils.instantiateClass(ClassUtils.resolveClassName(listener.toString(), getBeanClassLoader())));
            }
        });
        return entityManagerFactory;
    }
}
