package org.example.analyzer;

import com.microsoft.gctoolkit.event.GCEvent;

import java.util.List;

/**
 * Every implementation returns null when given an empty event list.
 */
public interface LogParser {
    GCLogStats parse(List<GCEvent> gcEvents);
}
