/*
 * Collects the distinct runs of Main.N_GRAM consecutive labels, each label followed by a space
 * and, when Main.GC_DIMENSION is set, the run prefixed with the collector type and a colon.
 */
package org.example.analyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.example.Main;

public class NGram {

    public static Set<String> count(ArrayList<String> gcEvents, ParserType parserType) {
        // parameters
        int n = Main.N_GRAM;
        // get n-gram set
        Set<String> set = new HashSet<>();
        // With n = 3 and five labels, windows start at 0, 1 and 2; with fewer than n labels the
        // loop never runs and the set stays empty.
        for (int i = 0; i < gcEvents.size() - n + 1; i++) {
            StringBuilder stringBuilder;
            if (Main.GC_DIMENSION) {
                stringBuilder = new StringBuilder(parserType.toString()).append(":");
            } else {
                stringBuilder = new StringBuilder();
            }
            for (int j = 0; j < n; j++) {
                stringBuilder.append(gcEvents.get(i + j)).append(" ");
            }
            set.add(stringBuilder.toString());
        }
        return set;
    }

}
