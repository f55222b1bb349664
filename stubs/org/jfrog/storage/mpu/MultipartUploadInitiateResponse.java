// Stand-in for the storage library's MultipartUploadInitiateResponse; only what this module calls.
package org.jfrog.storage.mpu;

import lombok.Value;

@Value
public class MultipartUploadInitiateResponse {
    String uploadId;
    String path;
}
