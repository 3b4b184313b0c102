/*
 * Concrete aggregation that collects delivered GC events and safepoints into two lists for the
 * analyzer to read through the getters.
 */
package org.example.aggregation;

import com.microsoft.gctoolkit.aggregator.Collates;
import com.microsoft.gctoolkit.event.GCEvent;
import com.microsoft.gctoolkit.event.jvm.Safepoint;

import java.util.List;
import java.util.Vector;

@Collates(value = GCEventAggregator.class)
public class GCEventCollector extends GCEventAggregation {

    /**
     * Vector synchronizes each add; the getters hand out these live lists, not copies.
     */
    private final List<GCEvent> eventList = new Vector<>();
    private final List<Safepoint> safepointList = new Vector<>();

    @Override
    public void addEvent(GCEvent gcEvent) {
        eventList.add(gcEvent);
    }

    @Override
    public void addEvent(Safepoint safepoint) {
        safepointList.add(safepoint);
    }

    @Override
    public boolean hasWarning() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Only GC events decide emptiness, so a run with safepoints but no GC events still counts
        // as empty.
        return eventList.isEmpty();
    }

    public List<GCEvent> getEventList() {
        return eventList;
    }

    public List<Safepoint> getSafepointList() {
        return safepointList;
    }
}
