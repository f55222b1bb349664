/*
 * Checks that an ArtifactoryApplicationContext built from a settings map creates the
 * storage-service beans only when artifactory.use.storage.service is "true". It also checks that
 * the context passes its own start and close, and cluster topology changes, on to the
 * InternalBinaryService. A third test checks that a DeletedBinariesEvent deletes blob_infos rows
 * away from the publishing thread. The nested BeanPostProcessor swaps the InternalBinaryService
 * and BlobInfosDBService beans for Mockito spies, so the tests can verify or intercept calls on
 * the beans the context hands out. Each test builds and closes its own context.
 */
package org.talleto.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.talleto.addon.ha.interceptor.ClusterTopologyListener;
import org.talleto.api.blob.infos.BlobInfosDBService;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.sh.service.StorageClientMetricsProvider;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.jfrog.storage.binstore.InternalBinaryService;
import org.jfrog.storage.binstore.config.BinaryProviderConfigDecrypter;
import org.jfrog.storage.binstore.ifc.BinaryProviderConfigEncrypter;
import org.jfrog.storage.binstore.ifc.ClusterNode;
import org.jfrog.storage.events.DeletedBinariesEvent;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

class ArtifactoryApplicationContextTest {

    private static final String PROPERTY = "artifactory.use.storage.service";
    /**
     * Bean types that must all be absent when the property is off and all present when it is on.
     */
    private static final List<Class<?>> STORAGE_BEANS = List.of(StorageClientMetricsProvider.class,
            InternalBinaryService.class, BinaryProviderConfigEncrypter.class, BinaryProviderConfigDecrypter.class,
            ArtifactoryBinaryService.class);

    /**
     * Found by the start's scan of org.talleto: lets the tests see what reaches these beans.
     */
    @Component
    static class SpyOnServices implements BeanPostProcessor {
        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) {
            // The spy is returned in place of the bean, so getBean yields the spy and verify or
            // doAnswer work on it; every other bean passes through unchanged.
            return bean instanceof InternalBinaryService || bean instanceof BlobInfosDBService ? Mockito.spy(bean) : bean;
        }
    }

    @Test
    void storageServiceBeansComeUpOnlyWithThePropertyTrue() {
        // An empty map (property missing) and the value "false" must both leave the storage beans
        // out.
        for (Map<String, Object> settings : List.<Map<String, Object>>of(Map.of(), Map.of(PROPERTY, "false"))) {
            try (ArtifactoryApplicationContext context = new ArtifactoryApplicationContext(settings)) {
                // The type name is the assertion message, so a failure names the bean type that
                // broke the rule.
                STORAGE_BEANS.forEach(type -> assertTrue(context.getBeansOfType(type).isEmpty(), type.getName()));
            }
        }
        try (ArtifactoryApplicationContext context = new ArtifactoryApplicationContext(Map.of(PROPERTY, "true"))) {
            STORAGE_BEANS.forEach(type -> assertFalse(context.getBeansOfType(type).isEmpty(), type.getName()));
        }
    }

    @Test
    void lifecycleAndClusterTopologyReachTheBinaryService() {
        ArtifactoryApplicationContext context = new ArtifactoryApplicationContext(Map.of(PROPERTY, "true"));
        InternalBinaryService binaryService = context.getBean(InternalBinaryService.class);
        // contextCreated must already have happened once the constructor returns.
        verify(binaryService).contextCreated();

        // The list carries a null entry besides the one server, and the expected call below holds
        // only one node built from the same URL, id, version and revision.
        context.getBean(ClusterTopologyListener.class).clusterTopologyChanged(
                Arrays.asList(new ArtifactoryServer("node-1", "http://node-1/artifactory", "7.1", "r1"), null));
        verify(binaryService).clusterTopologyChanged(List.of(new ClusterNode("http://node-1/artifactory", "node-1", "7.1", "r1")));

        // Closed by hand rather than in try-with-resources, so contextDestroyed can be verified
        // after the close.
        context.close();
        verify(binaryService).contextDestroyed();
    }

    @Test
    void deletedBinariesEventDeletesTheirBlobInfosOnAnotherThread() throws Exception {
        try (ArtifactoryApplicationContext context = new ArtifactoryApplicationContext(Map.of(PROPERTY, "true"))) {
            JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
            // Seeds three rows; the event below names two of them, so exactly one must survive.
            for (String checksum : List.of("a1", "b2", "c3")) {
                jdbcTemplate.update("INSERT INTO blob_infos (checksum, blob_info) VALUES (?, ?)", checksum, "info");
            }
            AtomicReference<Thread> deletingThread = new AtomicReference<>();
            BlobInfosDBService blobInfosDBService = context.getBean(BlobInfosDBService.class);
            // Records the thread that runs the delete, then calls the real method so the rows
            // really go.
            doAnswer(call -> {
                deletingThread.set(Thread.currentThread());
                return call.callRealMethod();
            }).when(blobInfosDBService).deleteBlobInfos(any());

            context.publishEvent(new DeletedBinariesEvent(this, List.of("a1", "b2")));

            // Deletion is asynchronous, so this polls up to 50 times at 100 ms, about 5 seconds,
            // until at most one row remains.
            for (int wait = 0; wait < 50 && jdbcTemplate.queryForList("SELECT checksum FROM blob_infos", String.class).size() > 1; wait++) {
                Thread.sleep(100);
            }
            // Only the checksum the event did not name may remain.
            assertEquals(List.of("c3"), jdbcTemplate.queryForList("SELECT checksum FROM blob_infos", String.class));
            // The delete ran on a thread other than the one that published the event.
            assertNotSame(Thread.currentThread(), deletingThread.get());
        }
    }
}
