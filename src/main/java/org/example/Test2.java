/*
 * Reads a GC log file fully into memory, sorts its lines by the number inside "GC(n)", and writes
 * them to a file in the working directory. readGcLog, sortGcLog and writeGcLog run in that order,
 * and any I/O failure is rethrown as UncheckedIOException, which ends the program.
 */
package org.example;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Test2 {
    public static void main(String[] args) {
        // 指定GC日志文件路径
        String inputFile = "D:\\test_2.log";
        // 指定输出文件路径
        String outputFile = "sorted_test_2.log";

        // 读取GC日志
        List<String> gcLogRecords = readGcLog(inputFile);

        // 根据序号递增顺序排序
        List<String> sortedGcLog = sortGcLog(gcLogRecords);

        // 将排序后的GC日志写入到文件中
        writeGcLog(outputFile, sortedGcLog);

        System.out.println("GC日志已按序号递增顺序排序并输出到 " + outputFile);
    }

    private static List<String> readGcLog(String inputFile) {
        List<String> gcLogRecords = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                gcLogRecords.add(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return gcLogRecords;
    }

    private static List<String> sortGcLog(List<String> gcLogRecords) {
        List<String> sortedGcLog = new ArrayList<>(gcLogRecords);
        // Collections.sort is stable, so lines with the same number, including all unnumbered
        // lines, keep their original relative order.
        Collections.sort(sortedGcLog, new GcLogComparator());
        return sortedGcLog;
    }

    private static void writeGcLog(String outputFile, List<String> sortedGcLog) {
        // FileWriter replaces any existing output file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            for (String record : sortedGcLog) {
                writer.write(record);
                writer.newLine();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static class GcLogComparator implements Comparator<String> {
        @Override
        public int compare(String log1, String log2) {
            int serial1 = extractSerial(log1);
            int serial2 = extractSerial(log2);

            return Integer.compare(serial1, serial2);
        }

        /**
         * For "[0.5s] GC(12) Pause Young", start points at "GC(", and the text between start + 3
         * and the next ")" is "12", giving 12.
         */
        private int extractSerial(String log) {
            int start = log.indexOf("GC(");
            int end = log.indexOf(")", start);
            if (start >= 0 && end >= 0) {
                try {
                    return Integer.parseInt(log.substring(start + 3, end));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Lines without "GC(" or a ")" after it, or with a non-integer between them, get -1
            // and so sort ahead of every numbered line.
            return -1;
        }
    }
}
