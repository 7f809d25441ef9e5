/*
 * A runnable example that also serves as a test helper. main starts an in-memory MongoDB server on
 * a port the server reports back and boots Spring with the spring.jpa.mongodb properties pointing
 * at it. It then stores three books, renames one, removes another, and prints what remains.
 * inTransaction and books are reused by the tests to run work against the named entity manager
 * factory and transaction manager.
 */
package example;

import static core.framework.domain.jpa.mongodb.config.MongodbJPAConfig.MONGODB_ENTITY_MANAGER_FACTORY_BEAN_NAME;
import static core.framework.domain.jpa.mongodb.config.MongodbJPAConfig.MONGODB_TRANSACTION_MANAGER_BEAN_NAME;

import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * 说明：示例应用；mongo-java-server（内存）在本机空闲端口上替代MongoDB服务器
 *
 */
@SpringBootApplication(exclude = MongoAutoConfiguration.class)
public class MongodbJPAExample {

    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        ConfigurableApplicationContext context = SpringApplication.run(MongodbJPAExample.class,
                "--spring.jpa.mongodb.host=localhost:" + server.bind().getPort(),
                "--spring.jpa.mongodb.database=example",
                "--spring.jpa.mongodb.create-database=true",
                "--spring.jpa.mongodb.packages-to-scan=example");
        // Each inTransaction call is a separate transaction, so the next block sees data that has
        // already been committed.
        inTransaction(context, entityManager -> {
            entityManager.persist(new Book(1L, "Red Chamber"));
            entityManager.persist(new Book(2L, "West"));
            entityManager.persist(new Book(3L, "Margin"));
        });
        inTransaction(context, entityManager -> {
            System.out.println("Stored: " + books(entityManager));
            Book book = entityManager.find(Book.class, 2L);
            // find returns a managed entity, so the new title is written at commit without a
            // persist call.
            book.setTitle("West (revised)");
            System.out.println("Updated: " + book);
            entityManager.remove(entityManager.find(Book.class, 3L));
        });
        inTransaction(context, entityManager -> System.out.println("Remaining: " + books(entityManager)));
        // The context is closed before the server shuts down, so the factory is released while the
        // server is still reachable.
        context.close();
        server.shutdown();
    }

    /**
     * 在mongodbTransactionManager的一个事务内使用mongodbEntityManagerFactory
     */
    public static void inTransaction(ApplicationContext context, Consumer<EntityManager> work) {
        EntityManagerFactory factory = context.getBean(MONGODB_ENTITY_MANAGER_FACTORY_BEAN_NAME, EntityManagerFactory.class);
        // TransactionTemplate commits when work returns normally and rolls back when it throws a
        // runtime exception.
        new TransactionTemplate(context.getBean(MONGODB_TRANSACTION_MANAGER_BEAN_NAME, PlatformTransactionManager.class))
                .executeWithoutResult(status -> work.accept(EntityManagerFactoryUtils.getTransactionalEntityManager(factory)));
    }

    public static Object books(EntityManager entityManager) {
        // Ordering by id keeps the printed list stable, for example "[Book#1 one, Book#2 two]".
        // The list is returned as Object because callers only print it or compare its string.
        return entityManager.createQuery("select b from Book b order by b.id", Book.class).getResultList();
    }
}
