/*
 * A small entity used by the example and the tests. Its Long id is assigned by the caller, and it
 * prints as "Book#<id> <title>".
 */
package example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * 说明：示例实体，存储于MongoDB的Book集合
 *
 */
@Entity
public class Book {
    @Id
    private Long id;

    private String title;

    /**
     * JPA needs a no-arg constructor to instantiate loaded entities, and making it protected keeps
     * callers on the two-argument constructor.
     */
    protected Book() {
    }

    public Book(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "Book#" + id + " " + title;
    }
}
