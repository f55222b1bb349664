/*
 * Builds the module's Spring context in a fixed order. The caller's settings go ahead of the other
 * property sources, the instance is published through ContextHelper, and components are scanned
 * and refreshed. Every ContextCreationListener bean is then notified. A nested configuration adds
 * an embedded H2 database with a JdbcTemplate over it and the binary store config service, and it
 * turns on asynchronous execution for methods marked with the module's Async annotation.
 */
package org.talleto.spring;

import java.util.Map;

import javax.sql.DataSource;

import org.talleto.api.context.ContextHelper;
import org.talleto.async.Async;
import org.talleto.repo.service.RepositoryConfigService;
import org.jfrog.security.crypto.JFrogMasterKeyEncrypter;
import org.jfrog.storage.config.BinaryStoreConfigService;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * The start of the module: a context of every component under org.talleto, with the given
 * settings before the system properties. The storage service beans come up when the setting
 * "artifactory.use.storage.service" is "true".
 */
public class ArtifactoryApplicationContext extends AnnotationConfigApplicationContext {

    public ArtifactoryApplicationContext(Map<String, Object> settings) {
        // addFirst makes these settings win over system properties and environment variables for
        // any key that both define.
        getEnvironment().getPropertySources().addFirst(new MapPropertySource("settings", settings));
        // The context is bound before refresh, so beans built during refresh can already reach it
        // through ContextHelper.get().
        ContextHelper.bind(this);
        scan("org.talleto");
        refresh();
        // This runs after refresh, so each listener sees a fully initialised context.
        getBeansOfType(ContextCreationListener.class).values().forEach(ContextCreationListener::onContextCreated);
    }

    public <T> T beanForType(Class<T> type) {
        return getBean(type);
    }

    public RepositoryConfigService getRepositoryConfigService() {
        return getBean(RepositoryConfigService.class);
    }

    @Configuration
    @EnableAsync(annotation = Async.class)
    static class ArtifactoryConfig {

        @Bean
        public DataSource dataSource() {
            // A unique name gives each context its own in-memory database, so several contexts in
            // one JVM share no tables. blob_infos.sql runs when the database is created.
            return new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2)
                    .addScript("blob_infos.sql").build();
        }

        @Bean
        public JdbcTemplate jdbcTemplate(DataSource dataSource) {
            return new JdbcTemplate(dataSource);
        }

        @Bean
        public BinaryStoreConfigService binaryStoreConfigService(Environment environment) {
            // Federation v2 defaults to false when the property is absent.
            return new BinaryStoreConfigService(environment.getProperty("artifactory.federation.v2", Boolean.class, false),
                    new JFrogMasterKeyEncrypter());
        }
    }
}
