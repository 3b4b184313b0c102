package org.example.analyzer;

import com.microsoft.gctoolkit.GCToolKit;
import com.microsoft.gctoolkit.event.GCEvent;
import com.microsoft.gctoolkit.io.SingleGCLogFile;
import com.microsoft.gctoolkit.jvm.JavaVirtualMachine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.example.aggregation.GCEventCollector;

public class GCLogAnalyzer {
    /**
     * Holder class delays building the singleton until the first getInstance call, and class
     * initialization ensures it is built only once.
     */
    private static final class InstanceHolder {
        static final GCLogAnalyzer instance = new GCLogAnalyzer();
    }

    private GCLogAnalyzer() {
    }

    public static GCLogAnalyzer getInstance() {
        return InstanceHolder.instance;
    }

    private G1LogParser g1LogParser = new G1LogParser();
    private CMSLogParser cmsLogParser = new CMSLogParser();
    private ZGCLogParser zgcLogParser = new ZGCLogParser();
    private ParallelLogParser parallelLogParser = new ParallelLogParser();
    private SerialLogParser serialLogParser = new SerialLogParser();

    public GCLogStats analyze(String gcLogFile) throws IOException {
        SingleGCLogFile file = new SingleGCLogFile(Path.of(gcLogFile));
        // A GCToolKit keeps its channels and aggregations for one analysis, so each call builds
        // its own and registers the service-loaded aggregations, GCEventCollector among them.
        GCToolKit gcToolKit = new GCToolKit();
        gcToolKit.loadAggregationsFromServiceLoader();
        JavaVirtualMachine machine = gcToolKit.analyze(file);
        LogParser logParser;
        if (machine.isG1GC()) {
            // G1GC
            logParser = g1LogParser;
        } else if (machine.isCMS()) {
            // CMS
            logParser = cmsLogParser;
        } else if (machine.isZGC()) {
            // ZGC
            logParser = zgcLogParser;
        } else if (machine.isParallel()) {
            // Parallel
            logParser = parallelLogParser;
        } else if (machine.isSerial()) {
            // Serial
            logParser = serialLogParser;
        } else {
            // A log matching none of the five collectors checked above ends here with an unchecked
            // exception.
            throw new RuntimeException("should not reach here");
        }
        Optional<GCEventCollector> optional = machine.getAggregation(GCEventCollector.class);
        // Without a GCEventCollector aggregation the list is empty, and every parser then
        // returns null.
        List<GCEvent> gcEventList = optional.map(GCEventCollector::getEventList).orElse(new ArrayList<>());
        // Several event sources feed the collector, so their events arrive interleaved; the parsers
        // read the list in time order.
        gcEventList.sort(Comparator.comparing(GCEvent::getDateTimeStamp));

        return logParser.parse(gcEventList);
    }

}
