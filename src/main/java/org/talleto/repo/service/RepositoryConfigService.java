package org.talleto.repo.service;

import java.util.Arrays;

import org.talleto.repo.RepoDetailsType;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * The repositories of each type are the comma separated keys of the setting
 * "artifactory.repositories." + type, e.g. artifactory.repositories.FEDERATED.
 */
@Service
public class RepositoryConfigService {

    private final Environment environment;

    public RepositoryConfigService(Environment environment) {
        this.environment = environment;
    }

    public boolean existsByType(RepoDetailsType type, String repoKey) {
        return Arrays.asList(environment.getProperty("artifactory.repositories." + type, String[].class, new String[0]))
                .contains(repoKey);
    }
}
