// Stand-in for the storage library's MultipartUpload; only what this module calls.
package org.jfrog.storage.mpu;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;
import org.jfrog.storage.mpu.exceptions.MultipartUploadException;

public interface MultipartUpload {

    boolean isMultipartUploadSupported();

    MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) throws MultipartUploadException;

    String generateUploadUrl(String path, MultipartUploadParameters parameters) throws MultipartUploadException;

    Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path, MultipartUploadParameters uploadParameters) throws MultipartUploadException;

    void completeMultipartUpload(String uploadId, String path, String sha1) throws MultipartUploadException;

    void abortMultipartUpload(String uploadId, String path) throws MultipartUploadException;

    Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) throws MultipartUploadException;

    void cleanupMultipartUploads() throws MultipartUploadException;
}
