/*
 * Repository types; FEDERATED alone, used in the artifactory.repositories.FEDERATED setting.
 */
package org.talleto.repo;

public enum RepoDetailsType {
    FEDERATED
}
