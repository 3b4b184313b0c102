/**
 * Requires gctoolkit, Gson and commons-cli, opens the analyzer package to Gson reflection, and
 * provides GCEventCollector as the Aggregation service.
 */
module GCLogTool {
    requires com.microsoft.gctoolkit.api;
    requires java.base;
    requires com.google.gson;
    requires commons.cli;
    exports org.example.aggregation;
    exports org.example.analyzer;
    opens org.example.analyzer to com.google.gson;
    provides com.microsoft.gctoolkit.aggregator.Aggregation with org.example.aggregation.GCEventCollector;
}
