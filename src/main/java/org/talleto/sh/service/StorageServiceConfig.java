/*
 * Declares the storage-service beans, which are created only when the storage-service property is
 * set to true. One StorageClientMetricsProvider bean is injected into the binary-service bean, so
 * the service can register its connection pool with that same instance once it starts. Spring runs
 * the @PostConstruct method of the returned StorageBinaryServiceImpl, which builds its storage
 * client. The encrypter and decrypter beans are two separate objects of one class, each built from
 * the master key that the config service returns when the bean is created.
 */
package org.talleto.sh.service;

import lombok.extern.slf4j.Slf4j;

import org.talleto.opentracing.ArtifactoryTracer;
import org.talleto.security.access.AccessService;
import org.talleto.spring.ConditionalOnProperty;
import org.jfrog.security.crypto.JFrogMasterKeyEncrypter;
import org.jfrog.storage.binstore.InternalBinaryService;
import org.jfrog.storage.binstore.config.BinaryProviderConfigDecrypter;
import org.jfrog.storage.binstore.config.BinaryProviderConfigEncrypterImpl;
import org.jfrog.storage.binstore.ifc.BinaryProviderConfigEncrypter;
import org.jfrog.storage.config.BinaryStoreConfigService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "artifactory.use.storage.service", havingValue = "true")
@Slf4j
public class StorageServiceConfig {

    public StorageServiceConfig() {
        // Logged once, when the conditional configuration is instantiated.
        log.info("Injecting spring beans for MICROSERVICE binary-store-code module");
    }

    @Bean
    public StorageClientMetricsProvider storageClientMetricsProvider() {
        return new StorageClientMetricsProvider();
    }

    @Bean
    public InternalBinaryService binaryInternalService(AccessService accessService, ArtifactoryTracer tracer, StorageClientMetricsProvider storageClientMetricsProvider, BinaryStoreConfigService configService) {

        return new StorageBinaryServiceImpl(accessService, tracer, storageClientMetricsProvider, configService);
    }

    @Bean
    public BinaryProviderConfigEncrypter binaryProviderConfigEncrypter(BinaryStoreConfigService configService) {
        return getProviderConfigDecEnc(configService);
    }

    @Bean
    public BinaryProviderConfigDecrypter binaryProviderConfigDecrypter(BinaryStoreConfigService configService) {
        return getProviderConfigDecEnc(configService);
    }

    /**
     * A single implementation class serves as both the encrypter and the decrypter type.
     */
    private BinaryProviderConfigEncrypterImpl getProviderConfigDecEnc(BinaryStoreConfigService configService) {
        JFrogMasterKeyEncrypter jfrogMasterKey = configService.getJfrogMasterKey();
        return new BinaryProviderConfigEncrypterImpl(jfrogMasterKey);
    }
}
