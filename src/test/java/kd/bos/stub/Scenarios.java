package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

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
}
