/*
 * Interface for removing blob info records, given a list of checksums.
 */
package org.talleto.api.blob.infos;

import java.util.List;

public interface BlobInfosDBService {

    void deleteBlobInfos(List<String> checksums);
}
