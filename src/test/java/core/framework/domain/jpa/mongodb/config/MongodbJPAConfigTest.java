/*
 * Tests the MongoDB JPA auto-configuration against an in-memory mongo-java-server that is started
 * once for the whole class. The tests check that the configuration stays off without a host. They
 * check that the unit gets its properties and scanned entities and runs customizers in @Order
 * order. They check that Book entities survive storing, querying, updating and removal across
 * transactions. They check that the logging listeners write their lines inside the transaction,
 * with the post-commit lines only after commit. Spring Boot's own Mongo auto-configuration is
 * excluded, and each run builds a fresh context.
 */
package core.framework.domain.jpa.mongodb.config;

import static example.MongodbJPAExample.books;
import static example.MongodbJPAExample.inTransaction;
import static org.assertj.core.api.Assertions.assertThat;

import core.framework.domain.configuration.ConfigurablePersistenceUnitInfo;
import example.Book;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * 说明：经由自动配置，对mongo-java-server测试{@link MongodbJPAConfig}
 *
 */
@ExtendWith(OutputCaptureExtension.class)
class MongodbJPAConfigTest {

    private static final MongoServer SERVER = new MongoServer(new MemoryBackend());

    /**
     * bind() starts the server during static initialisation on a port the server reports back.
     * That port forms the host string, and the server is stopped in stopServer.
     */
    private static final String HOST = "localhost:" + SERVER.bind().getPort();

    @EnableAutoConfiguration(exclude = MongoAutoConfiguration.class)
    static class Application {
        @Bean
        @Order(2)
        MongodbPersistenceUnitCustomizer second() {
            // This customizer must run after first. First puts "1" and this one appends "2", which
            // gives "12". In the reverse order this one would read null and write "null2", and
            // first would then overwrite it with "1".
            return unit -> unit.getProperties().put("order", unit.getProperties().get("order") + "2");
        }

        @Bean
        @Order(1)
        MongodbPersistenceUnitCustomizer first() {
            return unit -> unit.getProperties().put("order", "1");
        }
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Application.class);

    /**
     * These properties are shared by every test that needs the server. The value
     * packages-to-scan=example is what makes the scan find Book.
     */
    private final ApplicationContextRunner withServer = runner.withPropertyValues("spring.jpa.mongodb.host=" + HOST,
            "spring.jpa.mongodb.database=test", "spring.jpa.mongodb.create-database=true",
            "spring.jpa.mongodb.packages-to-scan=example");

    @AfterAll
    static void stopServer() {
        SERVER.shutdown();
    }

    @Test
    void offWithoutHost() {
        // No spring.jpa.mongodb properties are given here, so no host is set.
        runner.run(context -> assertThat(context).doesNotHaveBean(MongodbJPAConfig.class));
    }

    @Test
    void persistenceUnitFromPropertiesAndCustomizersInOrder() {
        // A username and password without an authentication database are expected to stay out of
        // the unit.
        withServer.withPropertyValues("spring.jpa.mongodb.username=user", "spring.jpa.mongodb.password=secret").run(context -> {
            ConfigurablePersistenceUnitInfo unit = context.getBean(ConfigurablePersistenceUnitInfo.class);
            assertThat(unit.getProperties()).containsEntry("hibernate.ogm.datastore.host", HOST)
                    .containsEntry("hibernate.ogm.datastore.database", "test")
                    .containsEntry("hibernate.ogm.datastore.create_database", true)
                    .containsEntry("order", "12")
                    .doesNotContainKeys("hibernate.ogm.datastore.username", "hibernate.ogm.datastore.password");
            // Book is the only @Entity class in package example, so the scan yields exactly its
            // name.
            assertThat(unit.getManagedClassNames()).containsExactly(Book.class.getName());
        });
        // 配置了认证库时才带上用户名、密码和认证库
        MongodbJPAProperties properties = new MongodbJPAProperties();
        properties.setHost(HOST);
        properties.setDatabase("test");
        properties.setUsername("user");
        properties.setPassword("secret");
        properties.setAuthenticationDatabase("admin");
        // The configuration is called directly with an empty bean factory, so no customizer
        // changes the properties being checked.
        assertThat(new MongodbJPAConfig(properties)
                .mongodbPersistenceUnitInfo(new DefaultListableBeanFactory().getBeanProvider(MongodbPersistenceUnitCustomizer.class))
                .getProperties()).containsEntry("hibernate.ogm.datastore.username", "user")
                .containsEntry("hibernate.ogm.datastore.password", "secret")
                .containsEntry("hibernate.ogm.mongodb.authentication_database", "admin");
    }

    @Test
    void entitiesStoredQueriedUpdatedAndRemoved() {
        withServer.run(context -> {
            inTransaction(context, entityManager -> {
                entityManager.persist(new Book(1L, "one"));
                entityManager.persist(new Book(2L, "two"));
                entityManager.persist(new Book(3L, "three"));
            });
            inTransaction(context, entityManager -> {
                // The query sorts by id, so the order of the list string is fixed.
                assertThat(books(entityManager)).hasToString("[Book#1 one, Book#2 two, Book#3 three]");
                // The title change is made on a managed entity, so it is written at commit without
                // any explicit call.
                entityManager.find(Book.class, 2L).setTitle("deux");
                entityManager.remove(entityManager.find(Book.class, 3L));
            });
            inTransaction(context, entityManager -> assertThat(books(entityManager)).hasToString("[Book#1 one, Book#2 deux]"));
        });
    }

    @Test
    void listenersLogInsideTransactionAndAfterCommit(CapturedOutput output) {
        String[] postCommitLines = {"post-commit-insert example.Book#7", "post-commit-update example.Book#7",
                "post-commit-delete example.Book#7"};
        withServer.run(context -> inTransaction(context, entityManager -> {
            Book book = new Book(7L, "seven");
            entityManager.persist(book);
            // Each flush forces the write now, so the pre- and post-events fire while the
            // transaction is still open.
            entityManager.flush();
            book.setTitle("sept");
            entityManager.flush();
            entityManager.remove(book);
            entityManager.flush();
            // The post-commit lines must still be absent at this point because the transaction has
            // not committed yet.
            assertThat(output).contains("pre-insert example.Book#7", "post-insert example.Book#7",
                    "pre-update example.Book#7", "post-update example.Book#7", "post-delete example.Book#7")
                    .doesNotContain(postCommitLines);
        }));
        // inTransaction has returned, so the transaction has committed and the post-commit lines
        // are expected.
        assertThat(output).contains(postCommitLines);
    }
}
