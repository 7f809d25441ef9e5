/*
 * Registers the beans for a MongoDB-backed JPA persistence unit, and only does so when
 * spring.jpa.mongodb.host is set. Values bound from the spring.jpa.mongodb properties build a
 * persistence unit info named mongodb that uses Hibernate OGM with resource-local transactions,
 * and registered customizers may then adjust it. That unit info is injected by bean name into the
 * entity manager factory bean, which also receives the Hibernate event listener mappings. The
 * resulting EntityManagerFactory is injected by name into a JpaTransactionManager. The bean-name
 * constants link each step to the next, so renaming one means changing the matching qualifier.
 */
package core.framework.domain.jpa.mongodb.config;

import core.framework.domain.configuration.ConfigurableEntityManagerFactoryBean;
import core.framework.domain.configuration.ConfigurablePersistenceUnitInfo;
import core.framework.domain.event.HibernatePostCommitEventListener;
import core.framework.domain.event.HibernatePreCommitEventListener;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.hibernate.event.spi.EventType;
import org.hibernate.ogm.datastore.mongodb.options.ReadPreferenceType;
import org.hibernate.ogm.jpa.HibernateOgmPersistence;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.StringUtils;

/**
 * 说明：MongodbJPA实体的配置文件，下面依次注册：{@link ConfigurablePersistenceUnitInfo}、{@link ConfigurableEntityManagerFactoryBean}、<br>
 * {@link org.springframework.transaction.PlatformTransactionManager}
 *
 */
@Configuration
@ConditionalOnProperty(prefix = "spring.jpa.mongodb", name = "host")
@EnableConfigurationProperties(MongodbJPAProperties.class)
public class MongodbJPAConfig {
    /**
     * 定义事件监听器分组名称时使用的格式模板
     */
    private static final String EVENT_LISTENER_GROUP_NAME_TPL = "%s.%s";
    /**
     * MongoDB持久化单元的名称
     */
    public static final String MONGODB_PERSISTENCE_UNIT_INFO_NAME = "mongodb";
    /**
     * MongoDB持久化单元BEAN的名称
     */
    public static final String MONGODB_PERSISTENCE_UNIT_INFO_BEAN_NAME = "mongodbPersistenceUnitInfo";
    /**
     * MongoDB实体管理器工厂的BEAN名称
     */
    public static final String MONGODB_ENTITY_MANAGER_FACTORY_BEAN_NAME = "mongodbEntityManagerFactory";
    /**
     * MongoDB事务管理器的BEAN名称
     */
    public static final String MONGODB_TRANSACTION_MANAGER_BEAN_NAME = "mongodbTransactionManager";

    /**
     * Spring MongoDB相关的JPA持久化单元属性（前缀：spring.jpa.mongodb）
     */
    private final MongodbJPAProperties jpaMongodbProperties;

    /**
     * 构造器
     *
     * @param jpaMongodbProperties - 显式地将Spring MongoDB相关的JPA持久化单元属性注入
     */
    public MongodbJPAConfig(MongodbJPAProperties jpaMongodbProperties) {
        // Spring binds this from the spring.jpa.mongodb prefix through
        // @EnableConfigurationProperties; each bean method below reads it lazily when called.
        this.jpaMongodbProperties = jpaMongodbProperties;
    }

    /**
     * 定义MongoDB描述类{@link ConfigurablePersistenceUnitInfo}的BEAN声明<br>
     * ①MongoDB使用的主机、库名称、是否自动建库，以及可选的认证信息<br>
     * ②定义扫描的包路径，就是注解{@link javax.persistence.Entity}扫描的包路径<br>
     * ③选定的持久化单元提供者名称{@link HibernateOgmPersistence}<br>
     * ④持久化单元的属性列表<br>
     * ⑤持久化单元的事务类型<br>
     * ⑥依次应用所有的{@link MongodbPersistenceUnitCustomizer}<br>
     *
     * @param customizers - 持久化单元定制器
     * @return ConfigurablePersistenceUnitInfo
     */
    @Bean(name = MONGODB_PERSISTENCE_UNIT_INFO_BEAN_NAME)
    public ConfigurablePersistenceUnitInfo mongodbPersistenceUnitInfo(ObjectProvider<MongodbPersistenceUnitCustomizer> customizers) {

//        1. 设置一些必要的属性
        Properties properties = new Properties();
//        1.1 hibernate.ogm.datastore.provider
        properties.put("hibernate.ogm.datastore.provider", "MONGODB");
//        1.2 hibernate.ogm.datastore.host MongoDB的主机
        properties.put("hibernate.ogm.datastore.host", jpaMongodbProperties.getHost());
//        1.3 hibernate.ogm.datastore.database MongoDB的默认库名
        properties.put("hibernate.ogm.datastore.database", jpaMongodbProperties.getDatabase());
//        1.4 hibernate.ogm.datastore.create_database 是否自动地创建数据库
        properties.put("hibernate.ogm.datastore.create_database", jpaMongodbProperties.getCreateDatabase());
//        1.5 仅在配置了认证库时才设置用户名、密码和认证库
        if (StringUtils.hasText(jpaMongodbProperties.getAuthenticationDatabase())) {
            // Credentials are added only when an authentication database has text, so a blank or
            // null one leaves all three keys out. Inside this branch, a null username or password
            // makes Properties.put throw NullPointerException, because Properties rejects null
            // values.
            properties.put("hibernate.ogm.datastore.username", jpaMongodbProperties.getUsername());
            properties.put("hibernate.ogm.datastore.password", jpaMongodbProperties.getPassword());
            // This key belongs to the MongoDB dialect, unlike the generic datastore keys above, so
            // it keeps the hibernate.ogm.mongodb prefix.
            properties.put("hibernate.ogm.mongodb.authentication_database", jpaMongodbProperties.getAuthenticationDatabase());
        }
//        1.6 MongoDB读偏好：从节点优先
        properties.put("hibernate.ogm.mongodb.read_preference", ReadPreferenceType.SECONDARY_PREFERRED);
//        读偏好类型ReadPreferenceType[
//        PRIMARY：主节点，强一致性的读请求；
//        PRIMARY_PREFERRED:主节点优先，无主节点时读从节点；
//        SECONDARY:从节点，数据一致性不高的请求；
//        SECONDARY_PREFERRED：从节点优先，没有从节点读主节点；
//        NEAREST：基于网络较短的优先级读]

//        2.定义Mongodb的持久化单元UnitInfo
        ConfigurablePersistenceUnitInfo configurablePersistenceUnitInfo = new ConfigurablePersistenceUnitInfo(MONGODB_PERSISTENCE_UNIT_INFO_NAME);
//        3.设置扫描的包路径
        configurablePersistenceUnitInfo.setPackagesToScan(jpaMongodbProperties.getPackagesToScan());
//        4.设置使用的JPA实现
        configurablePersistenceUnitInfo.setPersistenceProviderClassName(HibernateOgmPersistence.class.getName());
//        5.设置属性列表
        configurablePersistenceUnitInfo.setProperties(properties);
//        6.设置事务类型
        configurablePersistenceUnitInfo.setTransactionType(PersistenceUnitTransactionType.RESOURCE_LOCAL);
        // Runs after every default is set, so a customizer can override any of them. orderedStream
        // follows the beans' @Order or Ordered ranking, so later customizers see and can overwrite
        // changes made by earlier ones. With no customizers the stream is empty and the unit info
        // is returned unchanged.
        customizers.orderedStream().forEach(customizer -> customizer.customize(configurablePersistenceUnitInfo));
//        7.返回MongoDB的持久化单元UnitInfo
        return configurablePersistenceUnitInfo;
    }

    /**
     * MongoDB的{@link ConfigurableEntityManagerFactoryBean}声明，并注册Hibernate事件监听器
     *
     * @param mongodbPersistenceUnitInfo - MongoDB的持久化单元
     * @return ConfigurableEntityManagerFactoryBean
     */
    @Bean(name = MONGODB_ENTITY_MANAGER_FACTORY_BEAN_NAME)
    public ConfigurableEntityManagerFactoryBean mongodbEntityManagerFactory(@Autowired @Qualifier(MONGODB_PERSISTENCE_UNIT_INFO_BEAN_NAME) ConfigurablePersistenceUnitInfo mongodbPersistenceUnitInfo) {
        // Listener mappings go to the factory bean as JPA properties rather than into the unit
        // info's own properties. Each key is built by hibernateEventListenerGroupName and each
        // value is a listener class name.
        Properties jpaProperties = new Properties();
        // The pre-commit listener class is mapped to both the PRE_ and POST_ insert/update events
        // and to POST_DELETE, all of which fire inside the transaction.
        jpaProperties.put(hibernateEventListenerGroupName(EventType.PRE_INSERT),/*生命周期*/
                HibernatePreCommitEventListener.class.getTypeName()/*处理器*/);
        jpaProperties.put(hibernateEventListenerGroupName(EventType.PRE_UPDATE),
                HibernatePreCommitEventListener.class.getTypeName());
        jpaProperties.put(hibernateEventListenerGroupName(EventType.POST_INSERT),
                HibernatePreCommitEventListener.class.getTypeName());
        jpaProperties.put(hibernateEventListenerGroupName(EventType.POST_UPDATE),
                HibernatePreCommitEventListener.class.getTypeName());
        jpaProperties.put(hibernateEventListenerGroupName(EventType.POST_DELETE),
                HibernatePreCommitEventListener.class.getTypeName());

        // These three events fire only after the transaction commits, so they go to the separate
        // post-commit listener class.
        jpaProperties.put(hibernateEventListenerGroupName(EventType.POST_COMMIT_INSERT),
                HibernatePostCommitEventListener.class.getTypeName());
        jpaProperties.put(hibernateEventListenerGroupName(EventType.POST_COMMIT_UPDATE),
                HibernatePostCommitEventListener.class.getTypeName());
        jpaProperties.put(hibernateEventListenerGroupName(EventType.POST_COMMIT_DELETE),
                HibernatePostCommitEventListener.class.getTypeName());
        // The unit info passed here is the bean resolved by its qualifier name, so any customizer
        // changes are already applied.
        ConfigurableEntityManagerFactoryBean configurableEntityManagerFactoryBean = new ConfigurableEntityManagerFactoryBean(mongodbPersistenceUnitInfo);
        configurableEntityManagerFactoryBean.setJpaProperties(jpaProperties);
        return configurableEntityManagerFactoryBean;
    }

    /**
     * MongoDB的{@link PlatformTransactionManager}声明
     *
     * @param mongodbEntityManagerFactory - 用于构建 JPA 事务管理器
     * @return PlatformTransactionManager
     */
    @Bean(name = MONGODB_TRANSACTION_MANAGER_BEAN_NAME)
    public PlatformTransactionManager transactionManager(@Autowired @Qualifier(MONGODB_ENTITY_MANAGER_FACTORY_BEAN_NAME) EntityManagerFactory mongodbEntityManagerFactory) {
        // The manager is bound to the MongoDB factory picked by qualifier name, so transactions
        // that use it open entity managers on this persistence unit only.
        JpaTransactionManager jpaTransactionManager = new JpaTransactionManager();
        jpaTransactionManager.setEntityManagerFactory(mongodbEntityManagerFactory);
        return jpaTransactionManager;
    }

    /**
     * Return the group name to represent the group associated to the given listener type.
     *
     * @param listenerType the event type.
     * @return the group name to represent the group associated to the given listener type.
     */
    protected String hibernateEventListenerGroupName(EventType<?> listenerType) {
        // Fills the "%s.%s" template with the fixed prefix and the event type. EventType's
        // toString gives its event name, so for example PRE_INSERT yields
        // hibernate.event.listener.pre-insert. Being protected, a subclass can change the key
        // format for every mapping above at once.
        return String.format(EVENT_LISTENER_GROUP_NAME_TPL, "hibernate.event.listener", listenerType);
    }
}
