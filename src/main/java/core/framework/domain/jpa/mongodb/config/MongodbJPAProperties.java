/*
 * Binds the spring.jpa.mongodb properties that describe the MongoDB persistence unit. The test
 * expects no configuration without a host. It also expects host, database and create-database to
 * appear as hibernate.ogm.datastore.* unit properties, and the scan packages to select the managed
 * entities.
 */
package core.framework.domain.jpa.mongodb.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 说明：Spring MongoDB相关的JPA持久化单元属性（前缀：spring.jpa.mongodb）
 *
 */
@ConfigurationProperties(prefix = "spring.jpa.mongodb")
public class MongodbJPAProperties {
    private String host;
    private String database;
    /**
     * Defaults to false, so the database is created only when create-database is set. The field is
     * boxed, so binding can still set it to null.
     */
    private Boolean createDatabase = false;
    // 用户名与密码仅在配置了认证库时使用
    private String username;
    private String password;
    /**
     * This is bound from authentication-database, and the test expects it as
     * hibernate.ogm.mongodb.authentication_database.
     */
    private String authenticationDatabase;
    /**
     * A comma-separated value such as packages-to-scan=example binds to an array, here with one
     * element.
     */
    private String[] packagesToScan;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public Boolean getCreateDatabase() {
        return createDatabase;
    }

    public void setCreateDatabase(Boolean createDatabase) {
        this.createDatabase = createDatabase;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthenticationDatabase() {
        return authenticationDatabase;
    }

    public void setAuthenticationDatabase(String authenticationDatabase) {
        this.authenticationDatabase = authenticationDatabase;
    }

    public String[] getPackagesToScan() {
        return packagesToScan;
    }

    public void setPackagesToScan(String[] packagesToScan) {
        this.packagesToScan = packagesToScan;
    }
}
