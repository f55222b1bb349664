/*
 * Removes blob info records from the database whenever binaries are deleted, passing the deleted
 * checksums from each event to the blob infos service. The event handler calls the deletion
 * through the wrapper bean from the application context rather than on itself.
 */
package org.talleto.sh.listener;

import java.util.List;

import org.talleto.api.blob.infos.BlobInfosDBService;
import org.talleto.api.context.ContextHelper;
import org.jfrog.storage.events.DeletedBinariesEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class DeleteBlobInfosWrapperImpl implements
        ApplicationListener<DeletedBinariesEvent>, DeleteBlobInfosWrapper {

    /**
     * Null until Spring calls the setter below.
     */
    private BlobInfosDBService blobInfosDBService;

    @Override
    public void deleteBlobInfosAsync(List<String> binariesCheckSum) {
        blobInfosDBService.deleteBlobInfos(binariesCheckSum);
    }


    @Override
    public void onApplicationEvent(DeletedBinariesEvent event) {
        // Calling deleteBlobInfosAsync on this directly would run the deletion on the event
        // thread.
        getMe().deleteBlobInfosAsync(event.getDeletedBinaries());
    }

    // Looks up the bean from the context so the call goes through the proxy that handles @Async
    private DeleteBlobInfosWrapper getMe() {
        return ContextHelper.get().beanForType(DeleteBlobInfosWrapper.class);
    }

    @Autowired
    public void setBlobInfosDBService(BlobInfosDBService blobInfosDBService) {
        this.blobInfosDBService = blobInfosDBService;
    }
}
