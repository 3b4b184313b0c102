/*
 * Turns a list of generational GC events into GCLogStats: reclaimed-heap and pause totals and heap
 * averages over the pause events, elapsed run time, and a set of n-grams over per-event string
 * tokens. Each token is the event's class simple name, optionally followed by signs of how young,
 * tenured and whole-heap occupancy changed, as chosen by Main's static dimension flags. The token
 * sequence is handed to NGram.count with ParserType.CMS.
 */
package org.example.analyzer;

import com.microsoft.gctoolkit.event.GCEvent;
import com.microsoft.gctoolkit.event.MemoryPoolSummary;
import com.microsoft.gctoolkit.event.generational.GenerationalGCPauseEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.example.Main;

public class CMSLogParser implements LogParser{
    /**
     * Maps CMS-family event names to coarser phase labels; several names share a label, so
     * InitialMark, ConcurrentMark, CMSRemark and ConcurrentReset all become "Mark".
     */
    public static HashMap<String, String> eventMap = new HashMap<String, String>(){{
        put("InitialMark", "Mark");
        put("ConcurrentMark", "Mark");
        put("ConcurrentPreClean", "PreClean");
        put("AbortablePreClean", "PreClean");
        put("CMSRemark", "Mark");
        put("ConcurrentSweep", "Cleanup");
        put("ConcurrentReset", "Mark");
        put("ParNew", "Young GC");
        put("FullGC", "Full GC");
        put("ConcurrentModeFailure", "Full GC");
        put("ConcurrentModeInterrupted", "Full GC");
    }};

    /**
     * Holds the result of countTotalEvent; null until the first call.
     */
    private Long totalEvent = null;

    /**
     * Tries to load a class in gctoolkit's generational event package for each EventSet name and
     * counts those that are pause events; names with no class there print a stack trace and add
     * nothing. The remaining names are then added back, and the sum is stored for later calls.
     */
    public long countTotalEvent() {
        if (totalEvent != null) {
            return totalEvent;
        }
        long count = 0;
        String packageName = "com.microsoft.gctoolkit.event.generational";
        for (String event : EventSet.eventSet) {
            try {
                Class<?> c = Class.forName(packageName + "." + event);
                if (GenerationalGCPauseEvent.class.isAssignableFrom(c)) {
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
        AtomicLong beforeHeap = new AtomicLong();
        AtomicLong afterHeap = new AtomicLong();
        AtomicLong count = new AtomicLong();
        ArrayList<String> mappedEvents = new ArrayList<>();

        gcEvents.forEach((gcEvent) -> {
            if (gcEvent instanceof GenerationalGCPauseEvent) {
                MemoryPoolSummary memoryPoolSummary = ((GenerationalGCPauseEvent) gcEvent).getHeap();
                // Reclaimed bytes are clamped at zero: before 500, after 200 adds 300, while
                // before 200, after 250 adds nothing.
                freeHeap.addAndGet(Math.max(memoryPoolSummary.getOccupancyBeforeCollection() - memoryPoolSummary.getOccupancyAfterCollection(), 0L));
                pauseDuration.updateAndGet(v -> v + gcEvent.getDuration());
                beforeHeap.addAndGet(memoryPoolSummary.getOccupancyBeforeCollection());
                afterHeap.addAndGet(memoryPoolSummary.getOccupancyAfterCollection());
                count.incrementAndGet();
            }
            String mappedType = gcEvent.getClass().getSimpleName();
            // Only names in EventSet become tokens, so other event types still feed the heap
            // totals but not the n-grams.
            if (EventSet.eventSet.contains(mappedType)) {
                StringBuilder stringBuilder;
                if (Main.EVENT_DIMENSION) {
                    stringBuilder = new StringBuilder(mappedType);
                } else {
                    stringBuilder = new StringBuilder();
                }
                // Worked token: young change -80, tenured +10 and heap -70 give "ParNew (y-t+h-)";
                // with EVENT_DIMENSION off the same event gives " (y-t+h-)".
                if (Main.HEAP_DIMENSION && gcEvent instanceof GenerationalGCPauseEvent) {
                    stringBuilder.append(" ");
                    stringBuilder.append("(");
                    long young = 0;
                    long tenured = 0;
                    long heap = 0;
                    MemoryPoolSummary youngSummary = ((GenerationalGCPauseEvent) gcEvent).getYoung();
                    MemoryPoolSummary tenuredSummary = ((GenerationalGCPauseEvent) gcEvent).getTenured();
                    MemoryPoolSummary heapSummary = ((GenerationalGCPauseEvent) gcEvent).getHeap();
                    // Changes are after minus before; tenured and heap summaries are read only
                    // when young is present, so they must be non-null then. When young is absent
                    // all three stay 0 and print as "y t h ".
                    if (youngSummary != null) {
                        young = youngSummary.getOccupancyAfterCollection() - youngSummary.getOccupancyBeforeCollection();
                        tenured = tenuredSummary.getOccupancyAfterCollection() - tenuredSummary.getOccupancyBeforeCollection();
                        heap = heapSummary.getOccupancyAfterCollection() - heapSummary.getOccupancyBeforeCollection();
                    }

                    if (young > 0) {
                        stringBuilder.append("y");
                        stringBuilder.append("+");
                    } else if (young < 0) {
                        stringBuilder.append("y");
                        stringBuilder.append("-");
                    } else {
                        stringBuilder.append("y");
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
        // timestamp, so list order matters: first at 1.0 and last at 10.0 lasting 0.5 give 9.5.
        double runTime = (gcEvents.get(gcEvents.size() - 1).getDateTimeStamp().getTimeStamp() + gcEvents.get(gcEvents.size() - 1).getDuration()) - (gcEvents.get(0).getDateTimeStamp().getTimeStamp());
        gcLogStats.setRunTime(runTime);


        Set<String> gcEventNGram = NGram.count(mappedEvents, ParserType.CMS);
        double covered = gcEventNGram.size();
        // With no n-grams but some tokens, coverage falls back to tokens divided by N_GRAM, e.g. 3
        // tokens with N_GRAM 5 give 0.6.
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
