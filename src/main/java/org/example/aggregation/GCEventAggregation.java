/*
 * Abstract gctoolkit aggregation, collated by GCEventAggregator, that receives GC events and
 * safepoints through the two addEvent overloads.
 */
package org.example.aggregation;

import com.microsoft.gctoolkit.aggregator.Aggregation;
import com.microsoft.gctoolkit.aggregator.Collates;
import com.microsoft.gctoolkit.event.GCEvent;
import com.microsoft.gctoolkit.event.jvm.Safepoint;

@Collates(value = GCEventAggregator.class)
public abstract class GCEventAggregation extends Aggregation {

    public abstract void addEvent(GCEvent event);

    public abstract void addEvent(Safepoint event);
}
