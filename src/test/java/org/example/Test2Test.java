/*
 * Checks that Test2 reorders a log's lines by the number inside "GC(n)". It writes a sample log
 * into a temporary folder, runs Test2 as a separate Java process with that folder as its working
 * directory, and compares the file it writes with the expected order.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Test2Test {

    // Test2 reads and writes in its working folder, so it runs in a child process started there.
    @Test
    void sortsLinesByTheirGcNumber(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("D:\\test_2.log"), List.of(
                "[0.090s][info][gc,heap     ] GC(10) Eden regions: 34->0(33)",
                "[0.051s][info][gc          ] GC(2) Pause Young (Normal) (G1 Evacuation Pause) 6M->1M(64M) 2.710ms",
                "[0.048s][info][gc,start    ] GC(2) Pause Young (Normal) (G1 Evacuation Pause)",
                "[0.006s][info][gc] Using G1",
                "[0.040s][info][gc,start    ] GC(1) Pause Young (Normal) (G1 Evacuation Pause)"));
        // Starts the child with the same Java runtime that runs the test.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The folder or jar holding the compiled Test2 becomes the child's class path, so the
        // child runs the code under test.
        String classes = Path.of(Test2.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process process = new ProcessBuilder(java, "-cp", classes, "org.example.Test2")
                .directory(dir.toFile()).inheritIO().start();
        // A nonzero exit code means Test2 failed, and the output file would not be worth checking.
        assertEquals(0, process.waitFor());

        // The line with no GC number comes first. GC(10) comes after GC(2), so the number is
        // compared as a number, not as text. The two GC(2) lines keep their input order (0.051s
        // before 0.048s), so the order must stay stable for equal numbers.
        assertEquals(List.of(
                "[0.006s][info][gc] Using G1",
                "[0.040s][info][gc,start    ] GC(1) Pause Young (Normal) (G1 Evacuation Pause)",
                "[0.051s][info][gc          ] GC(2) Pause Young (Normal) (G1 Evacuation Pause) 6M->1M(64M) 2.710ms",
                "[0.048s][info][gc,start    ] GC(2) Pause Young (Normal) (G1 Evacuation Pause)",
                "[0.090s][info][gc,heap     ] GC(10) Eden regions: 34->0(33)"),
                Files.readAllLines(dir.resolve("sorted_test_2.log")));
    }
}
