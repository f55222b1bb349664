// Stand-in for the storage library's BinaryElementHeaders (the headers this module uses); only what this module calls.
package org.jfrog.storage.binstore.ifc.model;

import java.util.Arrays;

public enum BinaryElementHeaders {
    CHECKSUM_SHA1("X-Checksum-Sha1"),
    CHECKSUM_SHA256("X-Checksum-Sha256"),
    CHECKSUM_MD5("X-Checksum-Md5"),
    REPOSITORY_KEY("X-Repository-Key"),
    INTERNAL_EMPTY_FILE("X-Internal-Empty-File"),
    SKIP_FEDERATED("X-Skip-Federated"),
    FEDERATED_REPO("X-Federated-Repo"),
    ARTIFICIAL_INPUT_STREAM("X-Artificial-Input-Stream"),
    ACTUAL_LENGTH("X-Actual-Length"),
    EVENT_SOURCE("X-Event-Source");

    private final String headerName;

    BinaryElementHeaders(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }

    public static BinaryElementHeaders fromHeaderName(String headerName) {
        return Arrays.stream(values()).filter(header -> header.headerName.equals(headerName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown binary header " + headerName));
    }
}
