/*
 * Fixed set of gctoolkit event class simple names used by the parsers: CMSLogParser turns only
 * events named here into tokens, and both countTotalEvent methods try to load a class for each
 * name. The middle group matches the G1LogParser.eventMap keys, and the CMS map keys are spread
 * over the first and last groups.
 */
package org.example.analyzer;

import java.util.HashSet;
import java.util.Set;

public class EventSet {
    /**
     * HashSet has no defined iteration order, so countTotalEvent visits the names in an
     * unspecified order; the set is public and mutable.
     */
    public static Set<String> eventSet = new HashSet<String>(){{
        add("ParNew");
        add("YoungGC");
        add("PSYoungGen");
        add("FullGC");
        add("PSFullGC");
        add("SystemGC");
        add("ZGCCycle");

        add("ConcurrentCreateLiveData");
        add("ConcurrentClearClaimedMarks");
        add("ConcurrentScanRootRegion");
        add("G1ConcurrentMark");
        add("G1ConcurrentMarkResetForOverflow");
        add("G1Remark");
        add("G1ConcurrentRebuildRememberedSets");
        add("G1Cleanup");
        add("G1ConcurrentCleanup");
        add("ConcurrentCompleteCleanup");
        add("ConcurrentCleanupForNextMark");
        add("G1ConcurrentStringDeduplication");
        add("G1Young");
        add("G1YoungInitialMark");
        add("G1Mixed");
        add("G1FullGC");
        add("G1FullGCNES");
        add("G1SystemGC");

        add("InitialMark");
        add("ConcurrentMark");
        add("ConcurrentPreClean");
        add("AbortablePreClean");
        add("CMSRemark");
        add("ConcurrentSweep");
        add("ConcurrentReset");
        add("ConcurrentModeFailure");
        add("ConcurrentModeInterrupted");
    }};
}
