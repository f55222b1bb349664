// Stand-in for the storage library's InternalBinaryService; only what this module calls.
package org.jfrog.storage.binstore;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfrog.storage.authentication.AuthenticationTokenProvider;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.exceptions.BinaryRejectedException;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.jfrog.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jfrog.storage.binstore.ifc.ClusterNode;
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
import org.jfrog.storage.common.ChecksumType;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.common.prune.PruneStatusReport;
import org.jfrog.storage.mpu.MultipartUpload;

public interface InternalBinaryService extends MultipartUpload {

    BinaryElement addBinaryRecord(Map<String, String> headers, String sha1, String sha2, String md5, long length);

    PruneStatusReport prune(PruneRequestModel pruneRequestModel);

    BinariesDirInfo getBinariesDirInfo();

    boolean isCloudProviderSupportingRedirectionConfigured();

    StorageInfo getStorageInfoSummary();

    Collection<BinaryElement> findAllBinaries();

    boolean updateSha2ForSha1(String targetSha1, String newSha2);

    boolean canCloudProviderGenerateRedirection();

    BinaryProvidersResponseMap isFileRestoredFromColdStorage(BinaryElementRequest request);

    void initiateRestoreFromColdStorage(BinaryElementRequest request);

    List<PersistedRemoteTask> getNextRemoteTaskFromDataDb(long batchSize, int maxExecutionsCount, Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs);

    void clusterTopologyChanged(List<ClusterNode> activeNodes);

    int getSha1ForMissingSha2Count();

    List<String> getSha1ForMissingSha2(int queryLimit, int size);

    boolean deleteBinary(String sha1);

    boolean isFederatedV2Activated();

    boolean isRtfsEnabled();

    void tryToOptimize();

    InputStream getBinary(String sha1, Map<String, String> headers) throws BinaryNotFoundException;

    InputStream getBinary(BinaryElement element) throws BinaryNotFoundException;

    InputStream getBinaryForChecksumDeploy(BinaryElement element, boolean checkInFilestore);

    SignedUrl getSignedUrl(BinaryElement binaryElementRequest) throws SignedUrlException;

    BinaryElement findBinary(ChecksumType checksumType, String checksum);

    Set<BinaryElement> findBinaries(Collection<String> checksums);

    BinaryProvidersInfo<Map<String, String>> getBinaryProvidersInfo();

    BinaryProvidersInfo<Map<String, String>> getFullBinaryProvidersInfo();

    BinaryElement addBinary(InputStream in, Map<String, String> headers) throws IOException, BinaryRejectedException;

    void ping(boolean localOnly);

    BinariesInfo getBinariesInfo();

    long getStorageSize();

    List<String> getAndManageErrors();

    boolean isCloudProviderConfigured();

    boolean isCdnAllowed();

    void updateFederateRepoBinaryProvider(Collection<BinaryStoreFederatedMember> membersToAdd, Collection<BinaryStoreFederatedMember> membersToDelete,
            AuthenticationTokenProvider authenticationTokenProvider);

    BinariesTasksInfo getBinariesTasksRepoStatus(String repoKey, long currentTime);

    Map<String, BinariesTasksInfo> getBinariesTasksStatusPerRepo(long currentTime);

    List<StorageRemoteTaskInfo> getFailingTasks(String repoName, Integer limit, Integer page);

    int replayTasks(String repoName, String sha1);

    int deleteRepoFailedTasksByBinary(String repoName, String sha1);

    int deleteAllTasksPerRepo(String repoName);

    boolean isNeedOptimization();

    void handleFederatedTask(FederationTaskModel taskModel);

    void contextCreated();

    void contextDestroyed();
}
