package com.ho.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the time-series data service. Readings come from the CSV file named by
 * stubs.readings, one per line: stationId,srcId,col,yyyy-MM-dd HH:mm:ss,value. The file is read
 * on every query, so it may be rewritten while the stub runs.
 */
@RestController
public class TdController {

    @Value("${stubs.readings}")
    private String readings;

    /** The station's, meter's and column's readings from beginTime to endTime, oldest first. */
    @PostMapping("/td/queryPointTableList")
    public Map<String, Object> queryPointTableList(@RequestBody Map<String, Object> query) throws IOException {
        String begin = String.valueOf(query.get("beginTime")).substring(0, 19);
        String end = String.valueOf(query.get("endTime")).substring(0, 19);
        List<Map<String, Object>> rows = Files.readAllLines(Paths.get(readings)).stream()
                .map(line -> line.trim().split("\\s*,\\s*"))
                .filter(f -> f.length == 5
                        && f[0].equals(String.valueOf(query.get("stationId")))
                        && f[1].equals(String.valueOf(query.get("srcId")))
                        && f[2].equals(Objects.toString(query.get("col")))
                        && f[3].compareTo(begin) >= 0 && f[3].compareTo(end) <= 0)
                .sorted(Comparator.comparing(f -> f[3]))
                .map(f -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("date", f[3]);
                    row.put("digital", f[4]);
                    return row;
                })
                .collect(Collectors.toList());
        return StubsApplication.ok(rows);
    }
}
