/*
 * Wraps an Apache HttpCore pool controller. On each call it takes a snapshot of the pool's total
 * stats and appends four labelled Metric entries to the caller's list.
 */
package org.talleto.repo.http.mbean;

import java.util.List;
import java.util.Map;

import org.apache.http.pool.ConnPoolControl;
import org.apache.http.pool.PoolStats;
import org.jfrog.metrics.model.Metric;

/**
 * Reports the figures of an HTTP connection pool.
 */
public class HTTPConnectionPool {

    private final ConnPoolControl<?> connPoolControl;

    public HTTPConnectionPool(ConnPoolControl<?> connPoolControl) {
        this.connPoolControl = connPoolControl;
    }

    public void registerMetrics(List<Metric> metrics, Map<String, String> labels) {
        // A single getTotalStats snapshot feeds all four figures, so they describe the same
        // moment.
        PoolStats stats = connPoolControl.getTotalStats();
        // Entries are appended in the order max, leased, available, pending, all sharing the same
        // labels map; the tests rely on this order.
        metrics.add(new Metric("max", stats.getMax(), labels));
        metrics.add(new Metric("leased", stats.getLeased(), labels));
        metrics.add(new Metric("available", stats.getAvailable(), labels));
        metrics.add(new Metric("pending", stats.getPending(), labels));
    }
}
