/*
 * Summarizes a time-sorted list of GCToolKit events from a Serial collector log into a GCLogStats.
 * Generational pause events supply pause time, freed bytes and occupancy totals, while events
 * named in EventSet.eventSet become labels whose n-grams, from NGram, give the coverage figure.
 * Run time depends on the first and last list entries, so ordering is the caller's duty.
 */
package org.example.analyzer;

import com.microsoft.gctoolkit.event.GCEvent;
import com.microsoft.gctoolkit.event.MemoryPoolSummary;
import com.microsoft.gctoolkit.event.generational.GenerationalGCPauseEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.example.Main;

public class SerialLogParser implements LogParser {

    public GCLogStats parse(List<GCEvent> gcEvents) {
        // No events means null; every later index lookup assumes a non-empty list.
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
            if (gcEvent instanceof GenerationalGCPauseEvent) {
                // A collection that grew the heap adds 0 to the freed bytes instead of a negative
                // amount: before 800 and after 300 add 500.
                MemoryPoolSummary memoryPoolSummary = ((GenerationalGCPauseEvent) gcEvent).getHeap();
                // free heap byte
                freeHeap.addAndGet(Math.max(memoryPoolSummary.getOccupancyBeforeCollection() - memoryPoolSummary.getOccupancyAfterCollection(), 0L));
                // pause time
                pauseDuration.updateAndGet(v -> v + gcEvent.getDuration());
                beforeHeap.addAndGet(memoryPoolSummary.getOccupancyBeforeCollection());
                afterHeap.addAndGet(memoryPoolSummary.getOccupancyAfterCollection());
                count.incrementAndGet();
            }

            String mappedType = gcEvent.getClass().getSimpleName();
            // Only EventSet members produce a label; other events have already been added to the
            // totals.
            if (!EventSet.eventSet.contains(mappedType)) return;

            StringBuilder stringBuilder;
            if (Main.EVENT_DIMENSION) {
                stringBuilder = new StringBuilder(mappedType);
            } else {
                stringBuilder = new StringBuilder();
            }

            // Signs compare after with before for each pool: tenured 200 to 260 gives "t+", and
            // unchanged heap gives "h ". When no young summary exists all three stay 0 and the
            // suffix is "(y t h )".
            if (Main.HEAP_DIMENSION && gcEvent instanceof GenerationalGCPauseEvent) {
                stringBuilder.append(" (");
                long young = 0, tenured = 0, heap = 0;
                MemoryPoolSummary youngSummary = ((GenerationalGCPauseEvent) gcEvent).getYoung();
                MemoryPoolSummary tenuredSummary = ((GenerationalGCPauseEvent) gcEvent).getTenured();
                MemoryPoolSummary heapSummary = ((GenerationalGCPauseEvent) gcEvent).getHeap();
                if (youngSummary != null) {
                    young = youngSummary.getOccupancyAfterCollection() - youngSummary.getOccupancyBeforeCollection();
                    tenured = tenuredSummary.getOccupancyAfterCollection() - tenuredSummary.getOccupancyBeforeCollection();
                    heap = heapSummary.getOccupancyAfterCollection() - heapSummary.getOccupancyBeforeCollection();
                }

                if (young > 0) {
                    stringBuilder.append("y+");
                } else if (young < 0) {
                    stringBuilder.append("y-");
                } else {
                    stringBuilder.append("y ");
                }
                if (tenured > 0) {
                    stringBuilder.append("t+");
                } else if (tenured < 0) {
                    stringBuilder.append("t-");
                } else {
                    stringBuilder.append("t ");
                }
                if (heap > 0) {
                    stringBuilder.append("h+");
                } else if (heap < 0) {
                    stringBuilder.append("h-");
                } else {
                    stringBuilder.append("h ");
                }
                stringBuilder.append(")");
            }
            mappedEvents.add(stringBuilder.toString());
        });

        gcLogStats.setPauseTime(pauseDuration.get());
        gcLogStats.setFreeHeap(freeHeap.get());
        // get run time
        double runTime = (gcEvents.get(gcEvents.size() - 1).getDateTimeStamp().getTimeStamp() + gcEvents.get(gcEvents.size() - 1).getDuration()) - gcEvents.get(0).getDateTimeStamp().getTimeStamp();
        // The last event's duration is included in the run time: first at 2.0 and last at 6.0
        // lasting 0.25 give 4.25.
        gcLogStats.setRunTime(runTime);
        Set<String> gcEventNGram = NGram.count(mappedEvents, ParserType.SERIAL);
        double covered = gcEventNGram.size();
        // When the sequence is shorter than one window, coverage becomes labels divided by N_GRAM,
        // for example 1 label with N_GRAM 2 gives 0.5.
        if (gcEventNGram.isEmpty() && !mappedEvents.isEmpty()) covered = mappedEvents.size() * 1.0 / Main.N_GRAM;
        gcLogStats.setGcEventNGram(gcEventNGram);
        // Averages divide by the pause-event count, so a log without pause events gives NaN for
        // both.
        gcLogStats.setAvgAfterHeap(afterHeap.get() * 1.0 / count.get());
        gcLogStats.setAvgBeforeHeap(beforeHeap.get() * 1.0 / count.get());
        gcLogStats.setGcEventCov(covered);
        return gcLogStats;
    }
}
