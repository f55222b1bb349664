/*
 * Declares the service contract for a binary store: reading binaries as streams or signed URLs,
 * finding them by checksum, adding binaries or bare database records, and reporting on providers,
 * storage and queued tasks. It extends ContextCreationListener, ReloadableBean and
 * MultipartUpload, so an implementation also takes part in those contracts. The signatures fall
 * into related groups: a cold-storage restore check beside its initiation, a missing-SHA-256 count
 * beside a paged listing and updateSha2ForSha1, isNeedOptimization beside tryToOptimize, and
 * per-repository failing tasks that can be listed, replayed or deleted.
 */
package org.talleto.sh.acl;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.talleto.checksum.ChecksumType;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.ReloadableBean;
import org.jfrog.storage.authentication.AuthenticationTokenProvider;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.exceptions.BinaryDbException;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.exceptions.BinaryRejectedException;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.jfrog.storage.binstore.exceptions.federation.FederationClientException;
import org.jfrog.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jfrog.storage.binstore.ifc.SignedUrl;
import org.jfrog.storage.binstore.ifc.model.BinariesDirInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementRequest;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jfrog.storage.binstore.ifc.model.StorageInfo;
import org.jfrog.storage.binstore.providers.base.BinariesTasksInfo;
import org.jfrog.storage.binstore.providers.base.PersistedRemoteTask;
import org.jfrog.storage.binstore.providers.base.StorageRemoteTaskInfo;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.common.prune.PruneStatusReport;
import org.jfrog.storage.mpu.MultipartUpload;

/**
 * Any implementation must satisfy all three parent interfaces as well, so one instance carries
 * binary access, context and reload callbacks, and multipart uploads.
 */
public interface ArtifactoryBinaryService extends ContextCreationListener, ReloadableBean, MultipartUpload {

    /**
     * @param sha1 Checksum of the binary to get
     * @deprecated
     */
    @Deprecated
    InputStream getBinary(String sha1, Map<String, String> repoConfig) throws BinaryNotFoundException;

    /**
     * @param binary Binary to get
     */
    InputStream getBinary(BinaryElement binary) throws BinaryNotFoundException;

    /**
     * Unlike both getBinary overloads, this declares no checked exception and a non-null result.
     * The parameter named repoPath is a BinaryElement, not a path, and assumeCacheHit is handed to
     * the implementation.
     */
    @NonNull
    InputStream getBinaryForChecksumDeploy(BinaryElement repoPath, boolean assumeCacheHit);

    /**
     * The result is declared non-null, so failures come back as the checked SignedUrlException
     * rather than as null.
     */
    @NonNull
    SignedUrl getSignedUrl(@NonNull BinaryElement binaryElement) throws SignedUrlException;

    /**
     * The result is nullable, so callers must check it before use.
     */
    @Nullable
    BinaryElement findBinary(ChecksumType type, String checksum);

    /**
     * The argument may be null, yet the result is declared non-null. Callers therefore always
     * receive a set, possibly empty, and a Set collapses results that are equal as BinaryElements.
     */
    @NonNull
    Set<BinaryElement> findBinaries(@Nullable Collection<String> checksums);

    /**
     * Provider details are typed as string-to-string maps, the same shape as the properties maps
     * passed to addBinary and addBinaryRecord.
     */
    BinaryProvidersInfo<Map<String, String>> getBinaryProvidersInfo();

    BinaryProvidersInfo<Map<String, String>> getFullBinaryProvidersInfo();

    /**
     * Adds a binary to the store
     *
     * @param fin InputStream of the file content
     */
    @NonNull
    BinaryElement addBinary(InputStream fin, Map<String, String> binaryProperties) throws IOException, BinaryRejectedException;

    /**
     * Ping the binary provider to check its status
     *
     * @param isForced indicate to ignore the ping interval and check now
     */
    void ping(boolean isForced);

    BinariesInfo getBinariesInfo();

    long getStorageSize();

    /**
     * This takes the same checksums and length as addBinaryRecord, but it declares no exception
     * and no nullability on its result.
     */
    BinaryElement createBinaryElement(String md5, String sha1, String sha2, long length, Map<String, String> properties);

    boolean isCdnAllowed();


    /**
     * Perform operations needed when federated repo is created
     *
     * @param current         collection of current federated members (currently configured)
     * @param updated         collection of updated federated members (the new selection)
     * @param tokenProvider   authentication token provider
     */
    void updateFederateRepoBinaryProvider(@NonNull Collection<BinaryStoreFederatedMember> current,
                                          @NonNull Collection<BinaryStoreFederatedMember> updated,
                                          AuthenticationTokenProvider tokenProvider);

    /**
     * Adds a binary record into the DB without actually storing a binary
     */
    @Nullable
    BinaryElement addBinaryRecord(Map<String, String> properties, String md5, String sha1, String sha2, long sizeInBytes) throws BinaryNotFoundException;

    /**
     * A null request is permitted by the signature, and the outcome comes back as a status report.
     */
    PruneStatusReport prune(@Nullable PruneRequestModel pruneRequestModel);

    @Nullable
    BinariesDirInfo getBinariesDirInfo();

    boolean isCloudProviderSupportingRedirectionConfigured();

    StorageInfo getStorageInfoSummary();

    Collection<BinaryElement> findAllBinaries();

    /**
     * Callers must handle both a false result and a thrown SQLException.
     */
    boolean updateSha2ForSha1(String sha1, String sha2) throws SQLException;

    boolean canCloudProviderGenerateRedirection();

    BinaryProvidersResponseMap isFileRestoredFromColdStorage(BinaryElementRequest binaryElementRequest);

    void initiateRestoreFromColdStorage(BinaryElementRequest binaryElementRequest);

    /**
     * SQLException is declared here, so a database failure reaches the caller directly and not as
     * an empty list.
     */
    List<PersistedRemoteTask> getNextRemoteTaskFromDataDb(long lastId, int batchSize, Duration throttleInterval, int timeDeltaSeconds, long fetchInsertedWindow) throws SQLException;

    boolean isCloudProviderConfigured();

    BinariesTasksInfo getBinariesTasksRepoStatus(String memberName, long timestamp);

    Map<String, BinariesTasksInfo> getBinariesTasksStatusPerRepo();

    /**
     * Manages the error tasks and returns the list of error tasks in format <taskid>:<error>
     */
    List<String> getAndManageErrors();

    /**
     * Declares the checked BinaryDbException, as does getSha1ForMissingSha2, which takes an offset
     * and limit alongside this count.
     */
    int getSha1ForMissingSha2Count() throws BinaryDbException;

    List<String> getSha1ForMissingSha2(int offset, int limit) throws BinaryDbException;

    /**
     * Both label bounds are nullable, so either end of the range can be omitted.
     */
    List<StorageRemoteTaskInfo> getFailingTasks(@NonNull String repoKey, @Nullable Integer labelStart,
            @Nullable Integer labelEnd);

    /**
     * The sha1 is nullable here, as it is in deleteRepoFailedTasksByBinary, and the result is an
     * int.
     */
    int replayTasks(@NonNull String repoKey, @Nullable String sha1);

    int deleteRepoFailedTasksByBinary(@NonNull String repoKey, @Nullable String sha1);

    int deleteAllTasksPerRepo(@NonNull String repoKey);

    /**
     * Declared void with no checked exception; isNeedOptimization is declared beside it.
     */
    void tryToOptimize();

    boolean deleteBinary(String sha1);

    boolean isNeedOptimization();

    boolean isFederatedV2Activated();

    /**
     * Handles a federated task
     */
    void handleFederatedTask(FederationTaskModel task)throws FederationClientException;

    boolean isRtfsEnabled();
}
