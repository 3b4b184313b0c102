/*
 * Collector families; the name prefixes n-grams when GC_DIMENSION is set.
 */
package org.example.analyzer;

public enum ParserType {
    CMS,
    G1,
    Z,
    PARALLEL,
    SERIAL,
    SHENANDOAH,
}
