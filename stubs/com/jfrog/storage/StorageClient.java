// Stand-in for the client of the remote storage service; only what this module calls.
package com.jfrog.storage;

import com.jfrog.sh.commons.rest.models.CloudInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.pool.ConnPoolControl;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.exceptions.BinaryRejectedException;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.jfrog.storage.binstore.ifc.BinaryStream;
import org.jfrog.storage.binstore.ifc.SignedUrl;
import org.jfrog.storage.binstore.ifc.model.BinariesDirInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersInfo;
import org.jfrog.storage.binstore.ifc.model.StorageInfo;
import org.jfrog.storage.common.ChecksumType;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.common.prune.PruneStatusReport;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;
import org.jfrog.storage.mpu.exceptions.MultipartUploadException;

public interface StorageClient {

    CloudInfo getCloudProviderInfo();

    ConnPoolControl<?> getConnPoolControl();

    BinaryElement addBinaryRecord(String sha1, String sha2, String md5, String repositoryKey, long length);

    PruneStatusReport prune(PruneRequestModel pruneRequestModel);

    BinariesDirInfo getBinariesDirInfo();

    StorageInfo getStorageInfoSummary();

    boolean exists(String sha1);

    boolean deleteBinary(String sha1, boolean force);

    InputStream getBinary(String sha1, Map<String, String> headers) throws BinaryNotFoundException;

    InputStream getBinary(BinaryElement element) throws BinaryNotFoundException;

    InputStream searchInFilestore(BinaryElement element, boolean checkInFilestore);

    SignedUrl getBinaryDownloadRedirect(BinaryElement element) throws SignedUrlException;

    BinaryElement searchBinary(String checksum, ChecksumType checksumType);

    Set<BinaryElement> searchBinaries(Set<String> checksums);

    BinaryProvidersInfo<Map<String, String>> getProviderInfo(boolean full);

    BinaryElement addBinary(BinaryStream in) throws IOException, BinaryRejectedException;

    BinaryElement addBinary(InputStream in, Map<String, String> headers) throws IOException, BinaryRejectedException;

    BinariesInfo getBinariesInfo();

    long getStorageSize();

    void handleFederatedTask(FederationTaskModel taskModel);

    boolean isMultipartUploadSupported();

    MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) throws MultipartUploadException;

    String generateUploadUrl(String path, MultipartUploadParameters parameters) throws MultipartUploadException;

    void completeMultipartUpload(String uploadId, String path, String sha1) throws MultipartUploadException;

    void abortMultipartUpload(String uploadId, String path) throws MultipartUploadException;

    Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) throws MultipartUploadException;

    void cleanupMultipartUploads() throws MultipartUploadException;
}
