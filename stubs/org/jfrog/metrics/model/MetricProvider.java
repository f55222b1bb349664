// Stand-in for the metrics library's MetricProvider; only what this module calls.
package org.jfrog.metrics.model;

public interface MetricProvider {

    enum ReportType {
        CONTINUOUS
    }
}
