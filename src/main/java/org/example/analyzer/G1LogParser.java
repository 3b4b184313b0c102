/*
 * Turns a list of G1 GC events into GCLogStats: reclaimed-heap and pause totals and heap averages
 * over the pause events, elapsed run time, and a set of n-grams over per-event string tokens. Each
 * token is the event's class simple name, optionally followed by signs of how eden, survivor,
 * tenured and whole-heap occupancy changed, as chosen by Main's static dimension flags. The token
 * sequence is handed to NGram.count with ParserType.G1.
 */
package org.example.analyzer;

import com.microsoft.gctoolkit.event.GCEvent;
import com.microsoft.gctoolkit.event.MemoryPoolSummary;
import com.microsoft.gctoolkit.event.SurvivorMemoryPoolSummary;
import com.microsoft.gctoolkit.event.g1gc.G1GCPauseEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.example.Main;

public class G1LogParser implements LogParser {
    /**
     * Maps G1 event names to coarser phase labels; for instance G1Young and G1YoungInitialMark
     * both become "Young GC", and G1FullGC, G1FullGCNES and G1SystemGC all become "Full GC".
     */
    public static HashMap<String, String> eventMap = new HashMap<String, String>(){{
        put("ConcurrentCreateLiveData", "Copy");
        put("ConcurrentClearClaimedMarks", "Mark");
        put("ConcurrentScanRootRegion", "Scan");
        put("G1ConcurrentMark", "Mark");
        put("G1ConcurrentMarkResetForOverflow", "Mark");
        put("G1Remark", "Mark");
        put("G1ConcurrentRebuildRememberedSets", "RSet");
        put("G1Cleanup", "Cleanup");
        put("G1ConcurrentCleanup", "Cleanup");
        put("ConcurrentCompleteCleanup", "Cleanup");
        put("ConcurrentCleanupForNextMark", "Cleanup");
        put("G1ConcurrentStringDeduplication", "StringDedup");
        put("G1Young", "Young GC");
        put("G1YoungInitialMark", "Young GC");
        put("G1Mixed", "Mixed GC");
        put("G1FullGC", "Full GC");
        put("G1FullGCNES", "Full GC");
        put("G1SystemGC", "Full GC");
    }};

    /**
     * Holds the result of countTotalEvent; null until the first call.
     */
    private Long totalEvent = null;

    /**
     * Tries to load a class in gctoolkit's g1gc event package for each EventSet name and counts
     * those that are G1 pause events; names with no class there print a stack trace and add
     * nothing. The remaining names are then added back, and the sum is stored for later calls.
     */
    public long countTotalEvent() {
        if (totalEvent != null) {
            return totalEvent;
        }
        long count = 0;
        String packageName = "com.microsoft.gctoolkit.event.g1gc";
        for (String event : EventSet.eventSet) {
            try {
                Class<?> c = Class.forName(packageName + "." + event);
                if (G1GCPauseEvent.class.isAssignableFrom(c)) {
                    count++;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace(System.err);
            }
        }

        long notHeapEvent = EventSet.eventSet.size() - count;
        count += notHeapEvent;
        totalEvent = count;

        return count;
    }

    @Override
    public GCLogStats parse(List<GCEvent> gcEvents) {
        // An empty list yields null instead of stats, which also keeps the get(0) and get(size -
        // 1) calls below from failing.
        if (gcEvents.isEmpty()) {
            return null;
        }

        GCLogStats gcLogStats = new GCLogStats();
        // Atomic holders let the lambda update totals, since it can capture only effectively final
        // variables.
        AtomicReference<Double> pauseDuration = new AtomicReference<>(0.0);
        AtomicLong freeHeap = new AtomicLong();
        ArrayList<String> mappedEvents = new ArrayList<>();
        AtomicLong beforeHeap = new AtomicLong();
        AtomicLong afterHeap = new AtomicLong();
        AtomicLong count = new AtomicLong();

        gcEvents.forEach((gcEvent) -> {
            if (gcEvent instanceof G1GCPauseEvent) {
                MemoryPoolSummary memoryPoolSummary = ((G1GCPauseEvent) gcEvent).getHeap();
                // Reclaimed bytes are clamped at zero: before 800, after 300 adds 500, while
                // before 300, after 350 adds nothing.
                freeHeap.addAndGet(Math.max(memoryPoolSummary.getOccupancyBeforeCollection() - memoryPoolSummary.getOccupancyAfterCollection(), 0L));
                pauseDuration.updateAndGet(v -> v + gcEvent.getDuration());
                beforeHeap.addAndGet(memoryPoolSummary.getOccupancyBeforeCollection());
                afterHeap.addAndGet(memoryPoolSummary.getOccupancyAfterCollection());
                count.incrementAndGet();
            }
            String mappedType = gcEvent.getClass().getSimpleName();
            // getSimpleName does not return null, so every event adds a token here, whereas the
            // CMS parser keeps only names in EventSet.
            if (mappedType != null) {
                StringBuilder stringBuilder;
                if (Main.EVENT_DIMENSION) {
                    stringBuilder = new StringBuilder(mappedType);
                } else {
                    stringBuilder = new StringBuilder();
                }
                // Worked token: eden -100, survivor +5, tenured +20 and heap -75 give "G1Young
                // (e-s+t+h-)"; with EVENT_DIMENSION off the same event gives " (e-s+t+h-)".
                if (Main.HEAP_DIMENSION && gcEvent instanceof G1GCPauseEvent) {
                    stringBuilder.append(" ");
                    stringBuilder.append("(");
                    long eden = 0;
                    long survivor = 0;
                    long tenured = 0;
                    long heap = 0;
                    MemoryPoolSummary edenSummary = ((G1GCPauseEvent) gcEvent).getEden();
                    SurvivorMemoryPoolSummary survivorSummary = ((G1GCPauseEvent) gcEvent).getSurvivor();
                    MemoryPoolSummary tenuredSummary = ((G1GCPauseEvent) gcEvent).getTenured();
                    MemoryPoolSummary heapSummary = ((G1GCPauseEvent) gcEvent).getHeap();
                    // Changes are after minus before; survivor, tenured and heap summaries are
                    // read only when eden is present, so they must be non-null then. When eden is
                    // absent all four stay 0 and print as "e s t h ".
                    if (edenSummary != null) {
                        eden = edenSummary.getOccupancyAfterCollection() - edenSummary.getOccupancyBeforeCollection();
                        survivor = survivorSummary.getOccupancyAfterCollection() - survivorSummary.getOccupancyBeforeCollection();
                        tenured = tenuredSummary.getOccupancyAfterCollection() - tenuredSummary.getOccupancyBeforeCollection();
                        heap = heapSummary.getOccupancyAfterCollection() - heapSummary.getOccupancyBeforeCollection();
                    }

                    if (eden > 0) {
                        stringBuilder.append("e");
                        stringBuilder.append("+");
                    } else if (eden < 0) {
                        stringBuilder.append("e");
                        stringBuilder.append("-");
                    } else {
                        stringBuilder.append("e");
                        stringBuilder.append(" ");
                    }

                    if (survivor > 0) {
                        stringBuilder.append("s");
                        stringBuilder.append("+");
                    } else if (survivor < 0) {
                        stringBuilder.append("s");
                        stringBuilder.append("-");
                    } else {
                        stringBuilder.append("s");
                        stringBuilder.append(" ");
                    }

                    if (tenured > 0) {
                        stringBuilder.append("t");
                        stringBuilder.append("+");
                    } else if (tenured < 0) {
                        stringBuilder.append("t");
                        stringBuilder.append("-");
                    } else {
                        stringBuilder.append("t");
                        stringBuilder.append(" ");
                    }

                    if (heap > 0) {
                        stringBuilder.append("h");
                        stringBuilder.append("+");
                    } else if (heap < 0) {
                        stringBuilder.append("h");
                        stringBuilder.append("-");
                    } else {
                        stringBuilder.append("h");
                        stringBuilder.append(" ");
                    }
                    stringBuilder.append(")");
                }
                mappedEvents.add(stringBuilder.toString());
            }
        });

        gcLogStats.setPauseTime(pauseDuration.get());
        gcLogStats.setFreeHeap(freeHeap.get());

        // Run time is the last event's timestamp plus its duration minus the first event's
        // timestamp, so list order matters: first at 2.0 and last at 20.0 lasting 0.3 give 18.3.
        double runTime = (gcEvents.get(gcEvents.size() - 1).getDateTimeStamp().getTimeStamp() + gcEvents.get(gcEvents.size() - 1).getDuration()) - (gcEvents.get(0).getDateTimeStamp().getTimeStamp());
        gcLogStats.setRunTime(runTime);
        Set<String> gcEventNGram = NGram.count(mappedEvents, ParserType.G1);
        double covered = gcEventNGram.size();
        // With no n-grams but some tokens, coverage falls back to tokens divided by N_GRAM, e.g. 4
        // tokens with N_GRAM 5 give 0.8.
        if (gcEventNGram.isEmpty() && !mappedEvents.isEmpty()) {
            covered = mappedEvents.size() * 1.0 / Main.N_GRAM;
        }
        gcLogStats.setGcEventNGram(gcEventNGram);
        // count is the number of pause events; with none, both averages are 0.0 divided by 0,
        // which is NaN.
        gcLogStats.setAvgAfterHeap(afterHeap.get() * 1.0 / count.get());
        gcLogStats.setAvgBeforeHeap(beforeHeap.get() * 1.0 / count.get());
        gcLogStats.setGcEventCov(covered);

        return gcLogStats;
    }
}
