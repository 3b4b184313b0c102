/*
 * Summarizes a time-sorted list of GCToolKit events from a ZGC log into a GCLogStats. Each
 * ZGCCycle adds its three pause phases, the bytes it reclaimed and its start and end occupancy,
 * and each event named in EventSet.eventSet becomes a label, optionally with signs for the live,
 * allocated and garbage changes. NGram turns the labels into the n-gram set that gives coverage.
 */
package org.example.analyzer;

import com.microsoft.gctoolkit.event.GCEvent;
import com.microsoft.gctoolkit.event.zgc.OccupancySummary;
import com.microsoft.gctoolkit.event.zgc.ReclaimSummary;
import com.microsoft.gctoolkit.event.zgc.ZGCCycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.example.Main;

public class ZGCLogParser implements LogParser {

    /**
     * Maps the ZGC cycle event name to the generic "GC" label.
     */
    public static HashMap<String, String> eventMap = new HashMap<>() {
        {
            put("ZGCCycle", "GC");
        }
    };

    /**
     * Three signed measures with three states each give 27 suffixes per event type: 10 names in
     * EventSet make 270.
     */
    private final long totalEvent = EventSet.eventSet.size() * (long) Math.pow(3, 3);

    public GCLogStats parse(List<GCEvent> gcEvents) {
        // An empty list gives null; the run-time lookups need one event at least.
        if (gcEvents.isEmpty()) return null;
        GCLogStats gcLogStats = new GCLogStats();
        // pause time
        AtomicReference<Double> pauseDuration = new AtomicReference<>(0d);
        AtomicLong freeHeap = new AtomicLong();
        AtomicLong beforeHeap = new AtomicLong();
        AtomicLong afterHeap = new AtomicLong();
        AtomicLong count = new AtomicLong();
        ArrayList<String> mappedEvents = new ArrayList<>();

        gcEvents.forEach(gcEvent -> {
            // pause time
            if (gcEvent instanceof ZGCCycle) {
                // Freed bytes add reclaim start minus reclaim end, floored at 0. Pause time adds
                // the mark-start, mark-end and relocate-start pauses divided by 1000: 1.2, 0.8 and
                // 0.5 add 0.0025.
                ReclaimSummary reclaimSummary = ((ZGCCycle) gcEvent).getMemorySummary();
                // free heap byte
                freeHeap.addAndGet(Math.max(reclaimSummary.getReclaimStart() - reclaimSummary.getReclaimEnd(), 0L));
                // pause time
                pauseDuration.updateAndGet(v -> v + (((ZGCCycle) gcEvent).getPauseMarkEndDuration() + ((ZGCCycle) gcEvent).getPauseMarkStartDuration() +
                        ((ZGCCycle) gcEvent).getPauseRelocateStartDuration()) / 1000.0);
                beforeHeap.addAndGet(reclaimSummary.getReclaimStart());
                afterHeap.addAndGet(reclaimSummary.getReclaimEnd());
                count.incrementAndGet();
            }

            String eventType = gcEvent.getClass().getSimpleName();
            // Non-EventSet events still count toward the totals above but add no label.
            if (!EventSet.eventSet.contains(eventType)) return;
            StringBuilder stringBuilder;
            if (Main.EVENT_DIMENSION) {
                stringBuilder = new StringBuilder(eventType);
            } else {
                stringBuilder = new StringBuilder();
            }

            // Each sign compares the value at mark end with that at reclaim end: live 300 then 200
            // gives "l+", and an equal garbage value gives "g ", for example "ZGCCycle (l+a-g )".
            if (Main.HEAP_DIMENSION && gcEvent instanceof ZGCCycle) {
                stringBuilder.append(" (");
                long live = 0, allocated = 0, garbage = 0;
                OccupancySummary liveSummary = ((ZGCCycle) gcEvent).getLive();
                OccupancySummary allocatedSummary = ((ZGCCycle) gcEvent).getAllocated();
                OccupancySummary garbageSummary = ((ZGCCycle) gcEvent).getGarbage();
                live = liveSummary.getMarkEnd() - liveSummary.getReclaimEnd();
                allocated = allocatedSummary.getMarkEnd() - allocatedSummary.getReclaimEnd();
                garbage = garbageSummary.getMarkEnd() - garbageSummary.getReclaimEnd();

                if (live > 0) {
                    stringBuilder.append("l+");
                } else if (live < 0) {
                    stringBuilder.append("l-");
                } else {
                    stringBuilder.append("l ");
                }
                if (allocated > 0) {
                    stringBuilder.append("a+");
                } else if (allocated < 0) {
                    stringBuilder.append("a-");
                } else {
                    stringBuilder.append("a ");
                }
                if (garbage > 0) {
                    stringBuilder.append("g+");
                } else if (garbage < 0) {
                    stringBuilder.append("g-");
                } else {
                    stringBuilder.append("g ");
                }
                stringBuilder.append(")");
            }
            mappedEvents.add(stringBuilder.toString());
        });

        gcLogStats.setPauseTime(pauseDuration.get());
        gcLogStats.setFreeHeap(freeHeap.get());
        // get run time
        double runTime = (gcEvents.get(gcEvents.size() - 1).getDateTimeStamp().getTimeStamp() + gcEvents.get(gcEvents.size() - 1).getDuration()) - gcEvents.get(0).getDateTimeStamp().getTimeStamp();
        // Run time is the last timestamp plus its duration minus the first timestamp.
        gcLogStats.setRunTime(runTime);
        Set<String> gcEventNGram = NGram.count(mappedEvents, ParserType.Z);
        double covered = gcEventNGram.size();
        // With too few labels for a window, coverage becomes labels over N_GRAM instead of 0.
        if (gcEventNGram.isEmpty() && !mappedEvents.isEmpty()) covered = mappedEvents.size() * 1.0 / Main.N_GRAM;
        gcLogStats.setGcEventNGram(gcEventNGram);
        // Averages are over ZGCCycle events only; none of them yields NaN.
        gcLogStats.setAvgAfterHeap(afterHeap.get() * 1.0 / count.get());
        gcLogStats.setAvgBeforeHeap(beforeHeap.get() * 1.0 / count.get());
        gcLogStats.setGcEventCov(covered);
        return gcLogStats;
    }

}
