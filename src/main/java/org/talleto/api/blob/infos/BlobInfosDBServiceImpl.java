/*
 * Deletes rows of the blob_infos table through Spring's JdbcTemplate, running one parameterised
 * DELETE per checksum it is given.
 */
package org.talleto.api.blob.infos;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Keeps the blob infos in the blob_infos table, one row per checksum.
 */
@Service
public class BlobInfosDBServiceImpl implements BlobInfosDBService {

    private final JdbcTemplate jdbcTemplate;

    public BlobInfosDBServiceImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void deleteBlobInfos(List<String> checksums) {
        // Each checksum runs its own statement, so N checksums cost N round trips. An empty list
        // runs none, a checksum with no row deletes nothing without error, and a null list throws
        // NullPointerException.
        checksums.forEach(checksum -> jdbcTemplate.update("DELETE FROM blob_infos WHERE checksum = ?", checksum));
    }
}
