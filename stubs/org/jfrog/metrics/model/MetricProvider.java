// Stand-in for the metrics library's MetricProvider; only what this module calls.
package org.jfrog.metrics.model;

import java.util.List;

public interface MetricProvider {

    String getName();

    String getDescription();

    long getRefreshIntervalMillis();

    List<Metric> collect();

    ReportType getReportType();

    long getLastUpdatedMillis();

    enum ReportType {
        CONTINUOUS
    }
}
