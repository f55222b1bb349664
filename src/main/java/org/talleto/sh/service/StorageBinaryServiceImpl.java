/*
 * Implements the internal binary-service interface by forwarding work to a remote storage client
 * that is built only after construction. The constructor stores collaborators and sets up a cached
 * cloud-info lookup; after() then builds the client from configured limits, timeouts and token
 * lifetime, and hands its connection pool to the metrics provider. Binary add, read, search and
 * delete calls, provider info and multipart uploads go to storageClient, and client exceptions
 * become unchecked storage exceptions. Operations tied to a local store or task queue either throw
 * UnsupportedOperationException or return fixed values. Every method that touches storageClient,
 * including the cloud flags, needs after() to have run first.
 */
package org.talleto.sh.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
import com.jfrog.sh.commons.rest.models.CloudInfo;
import com.jfrog.storage.StorageClient;
import com.jfrog.storage.StorageClientConfig;
import com.jfrog.storage.StorageClientImpl;
import com.jfrog.storage.exceptions.StorageServiceException;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talleto.common.ConstantValues;
import org.talleto.opentracing.ArtifactoryTracer;
import org.talleto.repo.http.mbean.HTTPConnectionPool;
import org.talleto.security.access.AccessService;
import org.jfrog.metrics.model.Metric;
import org.jfrog.storage.StorageException;
import org.jfrog.storage.authentication.AuthenticationTokenProvider;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.BinaryServiceImpl;
import org.jfrog.storage.binstore.InternalBinaryService;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jfrog.storage.binstore.exceptions.BinaryDbException;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.exceptions.BinaryRejectedException;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.jfrog.storage.binstore.ifc.ArtificialInputStream;
import org.jfrog.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jfrog.storage.binstore.ifc.BinaryStream;
import org.jfrog.storage.binstore.ifc.ClusterNode;
import org.jfrog.storage.binstore.ifc.SignedUrl;
import org.jfrog.storage.binstore.ifc.model.BinariesDirInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jfrog.storage.binstore.ifc.model.BinaryElementRequest;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jfrog.storage.binstore.ifc.model.StorageInfo;
import org.jfrog.storage.binstore.manager.BinaryProviderManager;
import org.jfrog.storage.binstore.providers.base.BinariesTasksInfo;
import org.jfrog.storage.binstore.providers.base.PersistedRemoteTask;
import org.jfrog.storage.binstore.providers.base.StorageRemoteTaskInfo;
import org.jfrog.storage.common.ChecksumType;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.common.prune.PruneStatusReport;
import org.jfrog.storage.config.BinaryStoreConfigService;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;
import org.jfrog.storage.mpu.exceptions.MultipartUploadException;

@Slf4j
public class StorageBinaryServiceImpl implements InternalBinaryService {
  private final AccessService accessService;
  private final ArtifactoryTracer tracer;
  private final StorageClientMetricsProvider storageClientMetricsProvider;
  /**
   * Caches the client's cloud info so that the three cloud flags share one remote lookup per
   * expiry window.
   */
  private final Supplier<CloudInfo> cloudInfoSupplier;

  private final BinaryStoreConfigService configService;

  /**
   * Null until after() runs, so any delegating method called earlier throws NullPointerException;
   * tests assign it directly.
   */
  @VisibleForTesting
  StorageClient storageClient;

  public StorageBinaryServiceImpl(
      AccessService accessService,
      ArtifactoryTracer tracer,
      StorageClientMetricsProvider storageClientMetricsProvider,
      BinaryStoreConfigService configService) {
    this.accessService = accessService;
    this.tracer = tracer;
    this.storageClientMetricsProvider = storageClientMetricsProvider;
    this.configService = configService;
    // The lambda reads the storageClient field when each reload happens, not now, so it works even
    // though the client is created later in after(). The expiry is read once, here; Guava rejects
    // a non-positive duration, so construction fails if the setting is zero or negative.
    cloudInfoSupplier = Suppliers.memoizeWithExpiration(
        () -> storageClient.getCloudProviderInfo(),
        ConstantValues.providerCloudInfoCacheEvictionTime.getInt(),
        TimeUnit.MINUTES);
  }

  @PostConstruct
  public void after() {
    // A negative socket timeout is passed on as -1 and anything else is converted to milliseconds:
    // 30 gives 30000, 0 stays 0, and -5 becomes -1.
    int socketTimeoutSecs = ConstantValues.storageClientSocketTimeoutSecs.getInt();
    StorageClientConfig storageClientConfig = StorageClientConfig.builder()
        .traceIdSupplier(tracer::getFullContextTracingId)
        .accessClientProvider(accessService::getAccessClient)
        .maxConnections(ConstantValues.storageClientMaxConnections.getInt())
        .connectionTimeoutMillis((int)TimeUnit.SECONDS.toMillis(ConstantValues.storageClientConnectionTimeoutSecs.getInt()))
        .socketTimeoutMillis(socketTimeoutSecs > -1 ? (int)TimeUnit.SECONDS.toMillis(socketTimeoutSecs) : -1)
        .clientTokenTTLSeconds(ConstantValues.storageClientTokenExpirySeconds.getInt())
        .build();
    storageClient = new StorageClientImpl(storageClientConfig);
    // Wraps the new client's pool control; until this runs the metrics provider has no pool and
    // reports nothing.
    HTTPConnectionPool pool = new HTTPConnectionPool(storageClient.getConnPoolControl());
    storageClientMetricsProvider.monitorPool(pool);
  }

  @Override
  public @Nullable BinaryElement addBinaryRecord(Map<String, String> headers, String sha1, String sha2, String md5, long length) {
    // A missing repository-key header gives null, which is passed on as is; a null headers map
    // throws NullPointerException here.
    String repositoryKey = headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
    return storageClient.addBinaryRecord(sha1, sha2, md5, repositoryKey, length);
  }

  /**
   * Always throws; record creation goes through addBinaryRecord instead.
   */
  public @NonNull BinaryElement insertRecordInDb(String sha1, String sha2, String md5, long length) throws StorageException {
    throw new UnsupportedOperationException("Not part of ArtifactoryBinaryServiceImpl");
  }

  @Override
  public PruneStatusReport prune(@Nullable PruneRequestModel pruneRequestModel){
    return storageClient.prune(pruneRequestModel);
  }

  /**
   * There is no local directory to return, so callers get null; directory details come from
   * getBinariesDirInfo through the client.
   */
  public @Nullable File getBinariesDir() {
    return null;
  }

  @Override
  public @Nullable BinariesDirInfo getBinariesDirInfo() {
    return storageClient.getBinariesDirInfo();
  }

  @Override
  public boolean isCloudProviderSupportingRedirectionConfigured() {
    // Fixed false, while canCloudProviderGenerateRedirection asks the cached cloud info.
    return false;
  }

  @Override
  public StorageInfo getStorageInfoSummary() {
    return storageClient.getStorageInfoSummary();
  }

  public BinaryProviderManager getBinaryProviderManager() {
    throw new UnsupportedOperationException("Not part of ArtifactoryBinaryServiceImpl");
  }

  @Override
  public Collection<BinaryElement> findAllBinaries() {
    throw new UnsupportedOperationException("Used only in tests");
  }

  @Override
  public boolean updateSha2ForSha1(String targetSha1, String newSha2) {
    throw new UnsupportedOperationException("Low priority since most (all?) of the cloud customers have been performed sha2 -> sha1 migration");
  }

  @Override
  public boolean canCloudProviderGenerateRedirection() {
    // The first call after the cache expires makes a remote request, and any exception it throws
    // surfaces from get().
    return cloudInfoSupplier.get().redirectAllowed();
  }

  @Override
  public BinaryProvidersResponseMap isFileRestoredFromColdStorage(BinaryElementRequest request) {
    // Returns null rather than a map, so callers must check for it.
    return null;
  }

  @Override
  public void initiateRestoreFromColdStorage(BinaryElementRequest request) {
  }

  @Override
  public List<PersistedRemoteTask> getNextRemoteTaskFromDataDb(long batchSize, int maxExecutionsCount, Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs) {
    throw new UnsupportedOperationException("Not part of ArtifactoryBinaryServiceImpl");
  }

  public List<PersistedRemoteTask> getRemoteTasksBatch(long batchSize, int maxExecutionsCount, Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs) {
    throw new UnsupportedOperationException("Not part of ArtifactoryBinaryServiceImpl");
  }

  public void offerRemoteTask(PersistedRemoteTask persistedRemoteTask) {
    throw new UnsupportedOperationException("Not part of ArtifactoryBinaryServiceImpl");
  }

  /**
   * Only the SHA-1 reaches the client; the headers are ignored.
   */
  public boolean isFileExist(Map<String, String> headers, String sha1) {
    return storageClient.exists(sha1);
  }

  public List<PersistedRemoteTask> getTasksBySha1(String sha1) {
    throw new UnsupportedOperationException("Not part of ArtifactoryBinaryServiceImpl");
  }

  @Override
  public void clusterTopologyChanged(List<ClusterNode> activeNodes) {
  }

  @Override
  public int getSha1ForMissingSha2Count() throws BinaryDbException {
    throw new UnsupportedOperationException("Low priority since most (all?) of the cloud customers have been performed sha2 -> sha1 migration");
  }

  @Override
  public List<String> getSha1ForMissingSha2(int queryLimit, int size) throws BinaryDbException {
    throw new UnsupportedOperationException("Low priority since most (all?) of the cloud customers have been performed sha2 -> sha1 migration");
  }

  public List<Metric> collectMetrics() {
    // Connection-pool metrics are collected by StorageClientMetricsProvider instead, so this
    // returns an empty immutable list.
    return List.of();
  }

  @Override
  public boolean deleteBinary(String sha1) {
    try {
      // A StorageServiceException is rethrown as the unchecked
      // org.talleto.storage.StorageException. The name is fully qualified because
      // org.jfrog.storage.StorageException is the imported one. The getBinary, search and
      // signed-URL methods below wrap errors the same way.
      return storageClient.deleteBinary(sha1, true);
    } catch (StorageServiceException e) {
      throw new org.talleto.storage.StorageException(e);
    }
  }

  @Override
  public boolean isFederatedV2Activated() {
    // Always true whatever the configuration, unlike isRtfsEnabled, which reads the config
    // service.
    return true;
  }

  @Override
  public boolean isRtfsEnabled() {
    return configService.shouldUseFederationV2();
  }

  @Override
  public void tryToOptimize() {
    return;
  }

  @Override
  public InputStream getBinary(String sha1, Map<String, String> headers) throws BinaryNotFoundException {
    try {
      // Headers are forwarded unchanged.
      return storageClient.getBinary(sha1, headers);
    } catch (StorageServiceException e) {
      throw new org.talleto.storage.StorageException(e);
    }
  }

  @Override
  public InputStream getBinary(BinaryElement element) throws BinaryNotFoundException {
    try {
      return storageClient.getBinary(element);
    } catch (StorageServiceException e) {
      throw new org.talleto.storage.StorageException(e);
    }
  }

  @Override
  public @NonNull InputStream getBinaryForChecksumDeploy(BinaryElement element, boolean checkInFilestore) {
    try {
      // The filestore stream is wrapped in BinaryServiceInputStreamWrapper, and a
      // BinaryDbException is converted to the unchecked exception as well.
      return new BinaryServiceImpl.BinaryServiceInputStreamWrapper(storageClient.searchInFilestore(element, checkInFilestore));
    } catch (BinaryDbException | StorageServiceException e) {
      throw new org.talleto.storage.StorageException(e);
    }
  }

  @Override
  public @NonNull SignedUrl getSignedUrl(@NonNull BinaryElement binaryElementRequest) throws SignedUrlException {
    try {
      return storageClient.getBinaryDownloadRedirect(binaryElementRequest);
    } catch (StorageServiceException e) {
      throw new org.talleto.storage.StorageException(e);
    }
  }

  @Override
  public @Nullable BinaryElement findBinary(ChecksumType checksumType, String checksum) {
    // Exceptions from this search are not wrapped and reach the caller as thrown.
    return storageClient.searchBinary(checksum, checksumType);
  }

  @Override
  public @NonNull Set<BinaryElement> findBinaries(@Nullable Collection<String> checksums) {
    // A null or empty collection returns an empty immutable set without calling the client.
    if (CollectionUtils.isEmpty(checksums)) {
      return Set.of();
    }
    try {
      // Set.copyOf drops duplicates, so ["a","a","b"] is sent as {"a","b"}, and it throws
      // NullPointerException if any checksum is null.
      return storageClient.searchBinaries(Set.copyOf(checksums));
    } catch (BinaryDbException | StorageServiceException e) {
      throw new org.talleto.storage.StorageException(e);
    }
  }

  @Override
  public BinaryProvidersInfo<Map<String, String>> getBinaryProvidersInfo() {
    // false asks for the short provider info, and getFullBinaryProvidersInfo passes true for the
    // full form.
    return storageClient.getProviderInfo(false);
  }

  @Override
  public BinaryProvidersInfo<Map<String, String>> getFullBinaryProvidersInfo() {
    return storageClient.getProviderInfo(true);
  }

  public @NonNull BinaryElement addBinary(BinaryStream in) throws IOException, BinaryRejectedException {
    // The stream's own headers are changed before upload, so for an ArtificialInputStream that map
    // must be mutable.
    addHeaderForArtificialInputStream(in.getStream(), in.getHeaders());
    return storageClient.addBinary(in);
  }

  @Override
  public @NonNull BinaryElement addBinary(InputStream in, Map<String, String> headers) throws IOException, BinaryRejectedException {
    // If in is an ArtificialInputStream, an immutable headers map such as Map.of() makes the put
    // calls throw UnsupportedOperationException.
    addHeaderForArtificialInputStream(in, headers);
    return storageClient.addBinary(in, headers);
  }

  @Override
  public void ping(boolean localOnly) {
    return;
  }

  @Override
  public BinariesInfo getBinariesInfo() {
    return storageClient.getBinariesInfo();
  }

  @Override
  public long getStorageSize() {
    return storageClient.getStorageSize();
  }

  @Override
  public List<String> getAndManageErrors() {
    return List.of();
  }

  public BinaryElement createBinaryElement(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
    BinaryElementImpl binaryElement = new BinaryElementImpl(sha1, sha2, md5, length);
    // MapUtils.isNotEmpty is false for null, so a null or empty map leaves the element's headers
    // untouched.
    if (MapUtils.isNotEmpty(headers)) {
      binaryElement.getHeaders().putAll(headers);
    }
    return binaryElement;
  }

  public BinaryStream createBinaryStream(InputStream in, Map<String, String> headers) {
    // An input that is already a BinaryStream is returned as is, and the headers argument is
    // ignored in that case.
    if (in instanceof BinaryStream) {
      return (BinaryStream) in;
    } else {
      // A null headers map is replaced by an empty immutable one before wrapping.
      Map<String, String> streamHeader = Objects.requireNonNullElse(headers, Map.of());
      return new PostProcessChecksumBinaryStream(in, streamHeader);
    }
  }

  @Override
  public boolean isCloudProviderConfigured() {
    // Shares the cached cloud info with isCdnAllowed and canCloudProviderGenerateRedirection, so
    // all three reflect the same fetch.
    return cloudInfoSupplier.get().cloud();
  }

  @Override
  public boolean isCdnAllowed() {
    return cloudInfoSupplier.get().cdn();
  }

  @Override
  public void updateFederateRepoBinaryProvider(@NonNull Collection<BinaryStoreFederatedMember> membersToAdd, @NonNull Collection<BinaryStoreFederatedMember> membersToDelete,
                                               AuthenticationTokenProvider authenticationTokenProvider) {
    // Do nothing.
  }

  /**
   * Every federation task query and management method from here down to deleteAllTasksPerRepo
   * throws UnsupportedOperationException.
   */
  @Override
  public BinariesTasksInfo getBinariesTasksRepoStatus(String repoKey, long currentTime) {
    throw new UnsupportedOperationException("Federation tasks don't belong to Storage Service");
  }

  @Override
  public Map<String, BinariesTasksInfo> getBinariesTasksStatusPerRepo(long currentTime) {
    throw new UnsupportedOperationException("Federation tasks don't belong to Storage Service");
  }

  @Override
  public List<StorageRemoteTaskInfo> getFailingTasks(@NonNull String repoName, Integer limit, @Nullable Integer page) {
    throw new UnsupportedOperationException("Federation tasks don't belong to Storage Service");
  }

  @Override
  public int replayTasks(@NonNull String repoName, @Nullable String sha1) {
    throw new UnsupportedOperationException("Federation tasks don't belong to Storage Service");
  }

  @Override
  public int deleteRepoFailedTasksByBinary(@NonNull String repoName, @Nullable String sha1) {
    throw new UnsupportedOperationException("Federation tasks don't belong to Storage Service");
  }

  @Override
  public int deleteAllTasksPerRepo(@NonNull String repoName) {
    throw new UnsupportedOperationException("Federation tasks don't belong to Storage Service");
  }

  @Override
  public boolean isNeedOptimization() {
    // Fixed false, in keeping with tryToOptimize doing nothing.
    return false;
  }

  @Override
  public void handleFederatedTask(@NonNull FederationTaskModel taskModel) {
    // Federated tasks are handed to the client as they are.
    storageClient.handleFederatedTask(taskModel);
  }

  @Override
  public void contextCreated() {
  }

  @Override
  public void contextDestroyed() {
  }

  @Override
  public void cleanupMultipartUploads() throws MultipartUploadException {
    // The multipart methods below forward to the client and let MultipartUploadException
    // propagate.
    storageClient.cleanupMultipartUploads();
  }

  @Override
  public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) throws MultipartUploadException {
    return storageClient.getMultipartUploadStatus(uploadId);
  }

  @Override
  public boolean isMultipartUploadSupported() {
    return storageClient.isMultipartUploadSupported();
  }

  @Override
  public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) throws MultipartUploadException {
    return storageClient.initiateMultipartUpload(repoKey, partSizeMB);
  }

  @Override
  public String generateUploadUrl(String path, MultipartUploadParameters parameters) throws MultipartUploadException {
    return storageClient.generateUploadUrl(path, parameters);
  }

  @Override
  public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path, MultipartUploadParameters uploadParameters) throws MultipartUploadException {
    // Only generateUploadUrl forwards to the client; this batch variant always throws.
    throw new UnsupportedOperationException("This method should not be exposed");
  }

  @Override
  public void completeMultipartUpload(String uploadId, String path, String sha1) throws MultipartUploadException {
    storageClient.completeMultipartUpload(uploadId, path, sha1);
  }

  @Override
  public void abortMultipartUpload(String uploadId, String path) throws MultipartUploadException {
    storageClient.abortMultipartUpload(uploadId, path);
  }

  /**
   * Copies the length, checksums and event source of an {@link ArtificialInputStream} into the headers,
   * so that the storage client passes them on.
   */
  private void addHeaderForArtificialInputStream(InputStream in, Map<String, String> headers) {
    // Streams of any other type leave the headers unchanged.
    if (in instanceof ArtificialInputStream) {
      ArtificialInputStream artificialInputStream = ((ArtificialInputStream) in);
      // The flag is written as the string "true".
      headers.put(BinaryElementHeaders.ARTIFICIAL_INPUT_STREAM.getHeaderName(), String.valueOf(true));
      headers.put(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), String.valueOf(artificialInputStream.getLength()));
      headers.put(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), artificialInputStream.getSha1());
      headers.put(BinaryElementHeaders.CHECKSUM_SHA256.getHeaderName(), artificialInputStream.getSha2());
      headers.put(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), artificialInputStream.getMd5());
      // The event source is copied from the stream's own headers, so null is stored if that header
      // is absent.
      headers.put(
          BinaryElementHeaders.EVENT_SOURCE.getHeaderName(),
          artificialInputStream.getHeaders().get(BinaryElementHeaders.EVENT_SOURCE.getHeaderName()));
    }
  }
}
