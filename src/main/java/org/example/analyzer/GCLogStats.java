/*
 * Holds the summary numbers and event n-grams that one log analysis produces. It has only setters,
 * and callers read it by letting Gson serialize its private fields. Each field name therefore
 * becomes a JSON key that tests look up, so renaming a field changes the output.
 */
package org.example.analyzer;

import java.util.Set;

public class GCLogStats {
    private double pauseTime;
    private long freeHeap;
    private double runTime;
    private Set<String> gcEventNGram;
    private double avgAfterHeap;
    private double avgBeforeHeap;
    private double gcEventCov;

    public void setPauseTime(double pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setFreeHeap(long freeHeap) {
        this.freeHeap = freeHeap;
    }

    public void setRunTime(double runTime) {
        this.runTime = runTime;
    }

    public void setGcEventNGram(Set<String> gcEventNGram) {
        this.gcEventNGram = gcEventNGram;
    }

    public void setAvgAfterHeap(double avgAfterHeap) {
        this.avgAfterHeap = avgAfterHeap;
    }

    public void setAvgBeforeHeap(double avgBeforeHeap) {
        this.avgBeforeHeap = avgBeforeHeap;
    }

    public void setGcEventCov(double gcEventCov) {
        this.gcEventCov = gcEventCov;
    }
}
