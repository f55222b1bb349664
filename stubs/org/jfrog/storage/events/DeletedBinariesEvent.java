// Stand-in for the storage library's DeletedBinariesEvent; only what this module calls.
package org.jfrog.storage.events;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Published when binaries were deleted, with their checksums.
 */
@Getter
public class DeletedBinariesEvent extends ApplicationEvent {
    private final List<String> deletedBinaries;

    public DeletedBinariesEvent(Object source, List<String> deletedBinaries) {
        super(source);
        this.deletedBinaries = deletedBinaries;
    }
}
