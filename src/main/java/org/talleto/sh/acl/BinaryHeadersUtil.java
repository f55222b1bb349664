/*
 * Builds a map of request headers from a BinaryHeaders instance: expected SHA-1, SHA-256 and MD5
 * checksums, a Content-Length and a repository key. The checksum headers appear only when a global
 * constant enables failing uploads on checksum errors, and a private helper drops blank checksums
 * and the NO_ORIG marker.
 */
package org.talleto.sh.acl;

import com.google.common.collect.Maps;

import jakarta.annotation.Nullable;

import java.util.Map;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.talleto.binary.headers.BinaryHeaders;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;

/**
 * This utility class contains functions useful for dealing with {@link BinaryHeaders}.
 */
@UtilityClass
public class BinaryHeadersUtil {

    /**
     * Gets expected headers out of the passed binary headers instance.
     *
     * @param binaryHeaders The binary headers instance
     * @return A mapping between headers names and values.
     */
    @NonNull
    public static Map<String, String> getExpectedHeaders(@Nullable BinaryHeaders binaryHeaders) {
        // Each call creates a new mutable map, so a null binaryHeaders yields an empty map, never
        // null.
        Map<String, String> headers = Maps.newHashMap();
        // When the failUploadOnChecksumValidationError flag is off, no checksum headers are added
        // and only Content-Length and the repository key can appear.
        if (binaryHeaders != null && binaryHeaders.getChecksumsInfo() != null &&
                ConstantValues.failUploadOnChecksumValidationError.getBoolean()) {
            ChecksumsInfo checksumsInfo = binaryHeaders.getChecksumsInfo();
            // Each helper call may add nothing. For example, headers carrying only a SHA-1
            // original produce just the SHA-1 entry.
            addExpectedChecksumHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), checksumsInfo.getChecksumInfo(ChecksumType.sha1), headers);
            addExpectedChecksumHeader(BinaryElementHeaders.CHECKSUM_SHA256.getHeaderName(), checksumsInfo.getChecksumInfo(ChecksumType.sha256), headers);
            addExpectedChecksumHeader(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), checksumsInfo.getChecksumInfo(ChecksumType.md5), headers);
        }
        // Both null and empty lengths are skipped, while "0" is kept because it is non-empty.
        if (binaryHeaders != null && binaryHeaders.getContentLength() != null) {
            String contentLength = binaryHeaders.getContentLength();
            if (!StringUtils.isEmpty(contentLength)) {
                headers.put("Content-Length", contentLength);
            }
        }
        // Only null is checked here, so an empty repository key is still added.
        if (binaryHeaders != null && binaryHeaders.getRepoKey() != null) {
            headers.put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), binaryHeaders.getRepoKey());
        }
        return headers;
    }

    private static void addExpectedChecksumHeader(String headerName, @Nullable ChecksumInfo checksumInfo, Map<String, String> headers) {
        // A missing ChecksumInfo is treated the same as a blank original value.
        String expectedChecksum = checksumInfo == null ? null : checksumInfo.getOriginal();
        // Whitespace-only values and the literal NO_ORIG are both excluded, so a header is written
        // only for a real original checksum.
        if (StringUtils.isNotBlank(expectedChecksum) && !"NO_ORIG".equals(expectedChecksum)) {
            headers.put(headerName, expectedChecksum);
        }
    }
}
