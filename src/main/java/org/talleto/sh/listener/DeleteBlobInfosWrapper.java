package org.talleto.sh.listener;

import java.util.List;

import org.talleto.async.Async;

public interface DeleteBlobInfosWrapper {

    /**
     * Deletes blob infos from db given a list of binaries checksums
     * @param binariesCheckSum list
     */
    @Async
    void deleteBlobInfosAsync(List<String> binariesCheckSum);
}
