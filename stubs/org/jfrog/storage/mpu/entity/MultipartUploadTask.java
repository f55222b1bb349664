// Stand-in for the storage library's MultipartUploadTask; only what this module calls.
package org.jfrog.storage.mpu.entity;

import lombok.Value;

@Value
public class MultipartUploadTask {
    String uploadId;
    String repoKey;
}
