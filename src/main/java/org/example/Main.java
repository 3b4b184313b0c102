/*
 * Parses command-line flags into the public static settings N_GRAM and the three dimension
 * switches, then runs GCLogAnalyzer on the given file and prints the resulting GCLogStats as JSON
 * to standard output. The parsers read these static fields while building their event tokens, so
 * the fields must be set before analyze is called.
 */
package org.example;

import com.google.gson.Gson;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.example.analyzer.GCLogAnalyzer;
import org.example.analyzer.GCLogStats;

public class Main {

    /**
     * N-gram length, default 5, replaced by -n; the parsers also divide by it when no n-grams are
     * found.
     */
    public static int N_GRAM = 5;
    public static boolean GC_DIMENSION = true;
    /**
     * When false, parser tokens leave out the event class name; HEAP_DIMENSION likewise controls
     * the occupancy-change suffix.
     */
    public static boolean EVENT_DIMENSION = true;
    public static boolean HEAP_DIMENSION = true;

    // config options
    public static Options options = null;

    public static void main(final String[] args) throws ParseException {
        // 加载配置选项
        loadOptions();

        // 解析命令行
        CommandLineParser parser = new DefaultParser();
        // loadOptions must run first, because options starts out null.
        CommandLine cmd = parser.parse(options, args);
        String filePath = "";
        if (cmd != null) {
            // filePath becomes null when -f is absent.
            filePath = cmd.getOptionValue("f");
            if (cmd.hasOption("n")) {
                // A non-numeric value throws NumberFormatException here, outside the try, so the
                // program stops before analysis.
                N_GRAM = Integer.parseInt(cmd.getOptionValue("n"));
            }
            if (cmd.hasOption("d1")) {
                // parseBoolean yields true only for "true" in any letter case; any other value
                // turns the dimension off.
                GC_DIMENSION = Boolean.parseBoolean(cmd.getOptionValue("d1"));
            }
            if (cmd.hasOption("d2")) {
                EVENT_DIMENSION = Boolean.parseBoolean(cmd.getOptionValue("d2"));
            }
            if (cmd.hasOption("d3")) {
                HEAP_DIMENSION = Boolean.parseBoolean(cmd.getOptionValue("d3"));
            }
        }

        try {
            // 分析
            GCLogStats gcLogStats = GCLogAnalyzer.getInstance().analyze(filePath);

            // 将对象转化为json
            Gson gson = new Gson();
            String jsonString = gson.toJson(gcLogStats);

            // 输出到System.out
            System.out.println(jsonString);
        } catch (Exception e) {
            System.err.println("Error: analyze error." + e.getMessage());
            e.printStackTrace();
        }

        // Exits with status 0 on both success and failure; errors appear only on standard error.
        System.exit(0);

    }

    public static void loadOptions() {
        Main.options = new Options();

        Main.options.addOption(new Option("n", "ngram", true, "set N-Gram's 'N'"));
        Main.options.addOption(new Option("f", "file", true, "gc log file path"));
        Main.options.addOption(new Option("d1", "gc-dimension", true, "enable gc dimension"));
        Main.options.addOption(new Option("d2", "event-dimension", true, "enable event dimension"));
        Main.options.addOption(new Option("d3", "heap-dimension", true, "enable heap dimension"));
    }
}
