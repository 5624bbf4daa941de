// Part of the stand-in host (not a Kingdee class): what the host shows, recorded in order for the example to print.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class HostLog {

    private static final List<String> LINES = new ArrayList<>();

    private HostLog() {
    }

    public static synchronized void record(String line) {
        LINES.add(line);
    }

    /** Everything recorded since the last drain. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
