/*
 * Exposes the storage client's HTTP connection-pool figures as metrics. The pool stays null until
 * monitorPool is called, and collect returns an empty list until then. Afterwards each collect
 * call lets the pool add its metrics to a fresh list, passing it an empty map. The refresh
 * interval and last-updated time are fixed at zero.
 */
package org.talleto.sh.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.talleto.repo.http.mbean.HTTPConnectionPool;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;

public class StorageClientMetricsProvider implements MetricProvider {

    private HTTPConnectionPool pool;

    public String getName() {
        return "jfrt_storage_client_http_connections";
    }

    public String getDescription() {
        return "Artifactory Storage Client HTTP Connection Metrics Provider";
    }

    public long getRefreshIntervalMillis() {
        return 0;
    }

    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        Optional.ofNullable(pool).ifPresent(cp -> cp.registerMetrics(metrics, Maps.newHashMap()));
        return metrics;
    }

    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    public long getLastUpdatedMillis() {
        return 0;
    }

    public void monitorPool(HTTPConnectionPool httpConnectionPool) {
        // A later call replaces the earlier pool, and only that pool is reported from then on.
        pool = httpConnectionPool;
    }
}
