// Stand-in for the metrics library's Metric; only what this module calls.
package org.jfrog.metrics.model;

import java.util.Map;

import lombok.Value;

@Value
public class Metric {
    String name;
    double value;
    Map<String, String> labels;
}
