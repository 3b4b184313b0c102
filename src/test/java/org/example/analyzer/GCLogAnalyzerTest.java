/*
 * Runs the analyzer on sample logs from the test resources and checks the results through Gson's
 * JSON form. Main's public static options decide how n-grams are built, and all analyses share
 * them through the analyzer's single instance. Each test may change the options, and the
 * after-each hook restores them. Other tests cover failure cases, repeated analyses in one JVM,
 * and event counting in each parser.
 */
package org.example.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.example.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// A second analysis that never returns fails its test instead of stopping the run.
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GCLogAnalyzerTest {

    /**
     * The options are shared static state, so a value changed in one test would otherwise change
     * the results of every later test.
     */
    @AfterEach
    void resetOptions() {
        Main.N_GRAM = 5;
        Main.GC_DIMENSION = true;
        Main.EVENT_DIMENSION = true;
        Main.HEAP_DIMENSION = true;
    }

    /** Analyzes a sample log and reads it back from Gson's JSON, as Main prints it. */
    static JsonObject analyze(String log) throws IOException {
        // getInstance hands back one shared analyzer, so any state it kept between calls would
        // carry over from one log to the next.
        GCLogStats stats = GCLogAnalyzer.getInstance().analyze("src/test/resources/" + log);
        // The JSON keys are GCLogStats' field names.
        return new Gson().toJsonTree(stats).getAsJsonObject();
    }

    static Set<String> nGrams(JsonObject json) {
        Set<String> nGrams = new TreeSet<>();
        for (JsonElement nGram : json.getAsJsonArray("gcEventNGram")) {
            nGrams.add(nGram.getAsString());
        }
        return nGrams;
    }

    // Pause time and freed heap are the sums of the log's pause lines; run time spans from the
    // first event's start to the last one's end. Serial's young collections are not in EventSet.
    @ParameterizedTest
    @CsvSource({
            "g1.log,       G1:,       0.015714,  65536,  0.08072,  2",
            "parallel.log, PARALLEL:, 0.011759,  62464,  0.049826, 3",
            "serial.log,   SERIAL:,   0.010416,  78848,  0.053199, 1",
            "zgc.log,      Z:,        0.000047,  102400, 0.048,    2",
            "cms.log,      CMS:,      0.113522,  76765,  2.419,    11",
    })
    void summarizesEachCollectorsLog(String log, String prefix, double pauseTime, long freeHeap, double runTime,
                                     int kinds) throws IOException {
        // With one-event n-grams, the number of distinct n-grams equals the number of distinct
        // event kinds tagged in the log.
        Main.N_GRAM = 1;
        JsonObject json = analyze(log);
        assertEquals(pauseTime, json.get("pauseTime").getAsDouble(), 1e-9);
        assertEquals(freeHeap, json.get("freeHeap").getAsLong());
        assertEquals(runTime, json.get("runTime").getAsDouble(), 1e-9);
        Set<String> nGrams = nGrams(json);
        assertEquals(kinds, nGrams.size(), nGrams.toString());
        assertTrue(nGrams.stream().allMatch(nGram -> nGram.startsWith(prefix)), nGrams.toString());
    }

    @Test
    void optionsShapeTheNGrams() throws IOException {
        // With the defaults, the five parallel events fit one 5-gram. The GC prefix appears once,
        // and each event carries its name and a heap tag.
        assertEquals(Set.of("PARALLEL:PSYoungGen (y-t h-) PSYoungGen (y-t+h-) PSYoungGen (y-t+h-) PSYoungGen (y-t+h-) PSFullGC (y-t-h-) "),
                nGrams(analyze("parallel.log")));

        Main.N_GRAM = 2;
        Main.GC_DIMENSION = false;
        Main.HEAP_DIMENSION = false;
        // With the GC and heap tags turned off, only event names remain. Five events give four
        // 2-grams, and the duplicates collapse into two distinct entries.
        assertEquals(Set.of("PSYoungGen PSYoungGen ", "PSYoungGen PSFullGC "), nGrams(analyze("parallel.log")));

        Main.N_GRAM = 1;
        Main.GC_DIMENSION = true;
        Main.EVENT_DIMENSION = false;
        Main.HEAP_DIMENSION = true;
        // With event names turned off, each one-event n-gram keeps only the prefix and the heap
        // tag, so the result has three distinct tags.
        assertEquals(Set.of("PARALLEL: (y-t h-) ", "PARALLEL: (y-t+h-) ", "PARALLEL: (y-t-h-) "),
                nGrams(analyze("parallel.log")));
    }

    @Test
    void refusesWhatItCannotAnalyze(@TempDir Path dir) throws IOException {
        // An empty log names no collector, which makes the analyzer throw a RuntimeException with
        // this exact message.
        Path empty = Files.createFile(dir.resolve("empty.log"));
        RuntimeException noCollector = assertThrows(RuntimeException.class,
                () -> GCLogAnalyzer.getInstance().analyze(empty.toString()));
        assertEquals("should not reach here", noCollector.getMessage());

        // A missing file is reported as an IOException instead.
        assertThrows(IOException.class, () -> GCLogAnalyzer.getInstance().analyze(dir.resolve("missing.log").toString()));
    }

    @Test
    void analyzesSeveralLogsInOneJvm() throws IOException {
        Main.N_GRAM = 1;
        // Analyzing G1, then ZGC, then G1 again checks that no earlier log's collector carries
        // over into a later result.
        assertTrue(analyze("g1.log").get("gcEventNGram").toString().contains("G1:"));
        assertTrue(analyze("zgc.log").get("gcEventNGram").toString().contains("Z:"));
        assertTrue(analyze("g1.log").get("gcEventNGram").toString().contains("G1:"));
    }

    @Test
    void countsTheEventKindsOnce() {
        // Every parser must count the same number of event kinds as EventSet holds.
        int names = EventSet.eventSet.size();
        assertEquals(names, new G1LogParser().countTotalEvent());
        assertEquals(names, new CMSLogParser().countTotalEvent());
        ParallelLogParser parallel = new ParallelLogParser();
        assertEquals(names, parallel.countTotalEvent());
        // The second call on the same parser must give the same count, so counting must not add up
        // across calls.
        assertEquals(names, parallel.countTotalEvent());
    }
}
