/*
 * Checks how BinaryHeadersUtil.getExpectedHeaders turns declared checksums, length and repository
 * into store headers. It covers null input and the switch for checksum validation.
 */
package org.talleto.sh.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.CHECKSUM_SHA1;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.REPOSITORY_KEY;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talleto.binary.headers.BinaryHeaders;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;

class BinaryHeadersUtilTest {

    @Test
    void expectedHeadersCarryUsableChecksumsLengthAndRepository() {
        // The sha256 value NO_ORIG and the blank md5 are expected to be dropped, leaving only the
        // sha1 among the checksum headers.
        ChecksumsInfo checksums = new ChecksumsInfo(Map.of(
                ChecksumType.sha1, new ChecksumInfo("aaf4c61d"),
                ChecksumType.sha256, new ChecksumInfo("NO_ORIG"),
                ChecksumType.md5, new ChecksumInfo(" ")));
        assertEquals(Map.of(CHECKSUM_SHA1.getHeaderName(), "aaf4c61d", "Content-Length", "5", REPOSITORY_KEY.getHeaderName(), "libs"),
                BinaryHeadersUtil.getExpectedHeaders(new BinaryHeaders(checksums, "5", "libs")));
        // A null BinaryHeaders yields an empty map rather than an exception.
        assertEquals(Map.of(), BinaryHeadersUtil.getExpectedHeaders(null));

        // With checksum validation switched off, neither the checksums nor the empty length
        // appear; only the repository key remains.
        System.setProperty("artifactory.failUploadOnChecksumValidationError", "false");
        try {
            assertEquals(Map.of(REPOSITORY_KEY.getHeaderName(), "libs"),
                    BinaryHeadersUtil.getExpectedHeaders(new BinaryHeaders(checksums, "", "libs")));
        } finally {
            // Cleared in finally so the property does not leak into other tests, since
            // ConstantValues reads it on every call.
            System.clearProperty("artifactory.failUploadOnChecksumValidationError");
        }
    }
}
