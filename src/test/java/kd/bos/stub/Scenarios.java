package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Test scaffold: runs a scenario file on an empty store as the start does and returns the JSON it prints. */
public final class Scenarios {

    private Scenarios() {
    }

    public static JSONObject run(String scenarioFile) throws Exception {
        Jdbc.reset();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            HostRunner.main(new String[] {scenarioFile});
        } finally {
            System.setOut(out);
        }
        return JSON.parseObject(printed.toString(StandardCharsets.UTF_8));
    }

    /** Runs a scenario given as JSON (an example edited in memory) the same way. */
    public static JSONObject run(JSONObject scenario) throws Exception {
        Path file = Files.createTempFile("scenario", ".json");
        try {
            Files.writeString(file, scenario.toJSONString());
            return run(file.toString());
        } finally {
            Files.delete(file);
        }
    }

    /** An example scenario, to be edited in memory. */
    public static JSONObject example(String file) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("example", file), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public static JSONObject data(JSONObject scenario) {
        return scenario.getJSONObject("data");
    }

    /** The field of each bill row over all printed share records; "a+b" for a row in two records. */
    public static Map<Long, String> shared(JSONObject records, String field) {
        Map<Long, String> amounts = new TreeMap<>();
        for (Object record : records.getJSONArray("cal_feeshare_newrecord")) {
            for (Object row : ((JSONObject) record).getJSONArray("entry")) {
                amounts.merge(((JSONObject) row).getLong("billentryid"), plain((JSONObject) row, field), (x, y) -> x + "+" + y);
            }
        }
        return amounts;
    }

    /** The written-back fee amount of each printed inbound row. */
    public static Map<Long, String> feeAmounts(JSONObject records) {
        Map<Long, String> amounts = new TreeMap<>();
        for (Object bill : records.getJSONArray("im_purinbill")) {
            for (Object row : ((JSONObject) bill).getJSONArray("billentry")) {
                amounts.put(((JSONObject) row).getLong("id"), plain((JSONObject) row, "feeamount"));
            }
        }
        return amounts;
    }

    private static String plain(JSONObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }
}
