/*
 * Subscribes to the listed gctoolkit event sources and forwards each GCEvent and Safepoint it
 * receives to the matching addEvent overload of its aggregation.
 */
package org.example.aggregation;

import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.GCEvent;
import com.microsoft.gctoolkit.event.jvm.Safepoint;

@Aggregates({
        EventSource.G1GC, EventSource.GENERATIONAL, EventSource.ZGC, EventSource.SHENANDOAH, EventSource.SURVIVOR,
        EventSource.TENURED, EventSource.CMS_PREUNIFIED, EventSource.CMS_UNIFIED,
        EventSource.SAFEPOINT
})
public class GCEventAggregator extends Aggregator<GCEventAggregation> {

    public GCEventAggregator(GCEventAggregation aggregation) {
        super(aggregation);
        // Registration happens in the constructor, so both handlers exist as soon as the
        // aggregator is built.
        register(GCEvent.class, (event) -> aggregation().addEvent(event));
        register(Safepoint.class, (safepoint) -> aggregation().addEvent(safepoint));
    }
}
