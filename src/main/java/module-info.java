module GCLogTool {
    requires com.microsoft.gctoolkit.api;
    requires java.base;
    requires com.google.gson;
    requires commons.cli;
    exports org.example.aggregation;
    exports org.example.analyzer;
    provides com.microsoft.gctoolkit.aggregator.Aggregation with org.example.aggregation.GCEventCollector;
}
