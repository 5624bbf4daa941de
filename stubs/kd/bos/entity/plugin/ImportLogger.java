// Stand-in for the Kingdee platform's ImportLogger: the import's row log (a row's message, then pass or fail).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.HostLog;

public class ImportLogger {

    private final List<String> lines = new ArrayList<>();
    private Integer row;
    private String message;
    private int failed;
    private int passed;

    public ImportLogger log(Integer row, String message) {
        this.row = row;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        failed++;
        add("failed");
        return this;
    }

    public ImportLogger pass() {
        passed++;
        add("passed");
        return this;
    }

    private void add(String outcome) {
        String line = "row " + row + " " + outcome + (message == null || message.isEmpty() ? "" : ": " + message);
        lines.add(line);
        HostLog.record("import " + line);
    }

    public List<String> getLines() {
        return lines;
    }

    public int getFailed() {
        return failed;
    }

    public int getPassed() {
        return passed;
    }
}
