package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
}
