// Stand-in for the storage library's MultipartUploadParameters; only what this module calls.
package org.jfrog.storage.mpu;

import lombok.Value;

@Value
public class MultipartUploadParameters {
    int partNumber;
}
