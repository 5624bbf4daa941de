// Stand-in for the Kingdee platform's spread (SpreadJS) control: holds the workbook JSON as the client would,
// applies the commands the server sends (values, styles, formulas, sheet deletion), and answers a request for the
// workbook or a selection through the ISpreadAction service registered on the view.
package kd.bos.form.control;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.host.HostLog;

import org.apache.commons.codec.binary.Base64;

public class Spread extends Control {

    private JSONObject workbook = new JSONObject();
    private Map<String, Object> params = Collections.emptyMap();

    public Spread(String key) {
        this.key = key;
    }

    public void init() {
        workbook = new JSONObject();
        workbook.put("sheets", new JSONObject(true));
    }

    public void setSpreadParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setSpreadJson(String json) {
        workbook = json == null || json.isEmpty() ? new JSONObject() : JSONObject.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    /** The workbook JSON the client holds. */
    public String getWorkbookJson() {
        return workbook.toJSONString();
    }

    /** Asks the client for the workbook; it answers through the action service with the request's parameters. */
    public void getSpreadJson(Map<String, String> request) {
        action().invokeAction(request, "base64" + Base64.encodeBase64String(gzip(workbook.toJSONString())));
    }

    /** Cells given as {r, c, v}: their values set on the active (first) sheet. */
    public void updataValue(List<Map<String, Object>> cells) {
        HostLog.record("[spread " + key + "] values " + cells);
        for (Map<String, Object> cell : cells) {
            cell(toInt(cell.get("r")), toInt(cell.get("c"))).put("value", cell.get("v"));
        }
    }

    /** Features given as {range: [{r, c}], style: {...}}: the style set on each cell of the range. */
    @SuppressWarnings("unchecked")
    public void setCellStyle(List<Map<String, Object>> features) {
        for (Map<String, Object> feature : features) {
            for (Map<String, Object> cell : (List<Map<String, Object>>) feature.get("range")) {
                cell(toInt(cell.get("r")), toInt(cell.get("c"))).put("style", new JSONObject((Map<String, Object>) feature.get("style")));
            }
        }
    }

    /** {cell: [{r, c, f}]}: the formulas set on the active (first) sheet. */
    @SuppressWarnings("unchecked")
    public void setFormula(Map<String, Object> formula) {
        HostLog.record("[spread " + key + "] formulas " + formula.get("cell"));
        for (Map<String, Object> cell : (List<Map<String, Object>>) formula.get("cell")) {
            cell(toInt(cell.get("r")), toInt(cell.get("c"))).put("formula", cell.get("f"));
        }
    }

    /** A client method run with its arguments; deleteSheet removes the sheet at the index. */
    public void askExecute(Map<String, Object> args) {
        HostLog.record("[spread " + key + "] execute " + args);
        if ("deleteSheet".equals(args.get("method"))) {
            JSONObject sheets = sheets();
            int index = toInt(args.get("index"));
            sheets.entrySet().removeIf(e -> index == ((JSONObject) e.getValue()).getIntValue("index"));
        }
    }

    /**
     * The user selects cells on the first sheet; the selected (top-left) cell's key is the field key of its ${...}
     * text (a shown name read back through the page's key-to-name maps, as the plugin reads it on save), else its
     * position (B2).
     */
    public void select(List<Integer> rows, List<Integer> cols) {
        JSONObject key = new JSONObject();
        if (!rows.isEmpty() && !cols.isEmpty()) {
            String sheetName = sheets().isEmpty() ? "" : sheets().keySet().iterator().next();
            // A column past Z gives a non-letter here (column 26, row 0 gives "[1"), unlike A1
            // notation, which gives AA1.
            String position = (char) ('A' + cols.get(0)) + String.valueOf(rows.get(0) + 1);
            Object value = cell(rows.get(0), cols.get(0)).get("value");
            String text = value == null ? "" : value.toString();
            boolean field = text.startsWith("${") && text.endsWith("}");
            key.put("selectCellKey", field ? fieldKey(text.substring(2, text.length() - 1)) : position);
            key.put("selectCellName", sheetName + "!" + position);
        }
        action().selectionChanged(rows, cols, key.toJSONString());
    }

    /** The key a shown field name stands for in the page's cached key-to-name maps (type + "allField"). */
    private String fieldKey(String shown) {
        for (Map.Entry<String, String> cached : view.getPageCache().getAll().entrySet()) {
            if (cached.getKey().endsWith("allField")) {
                for (Map.Entry<String, Object> field : JSONObject.parseObject(cached.getValue()).entrySet()) {
                    if (shown.equals(field.getValue())) {
                        return field.getKey();
                    }
                }
            }
        }
        return shown;
    }

    private ISpreadAction action() {
        return view.getService(ISpreadAction.class);
    }

    private JSONObject sheets() {
        JSONObject sheets = workbook.getJSONObject("sheets");
        if (sheets == null) {
            sheets = new JSONObject(true);
            workbook.put("sheets", sheets);
        }
        return sheets;
    }

    private JSONObject cell(int row, int col) {
        JSONObject sheets = sheets();
        if (sheets.isEmpty()) {
            JSONObject sheet = new JSONObject(true);
            sheet.put("name", "Sheet1");
            sheet.put("index", 0);
            sheets.put("Sheet1", sheet);
        }
        JSONObject sheet = sheets.getJSONObject(sheets.keySet().iterator().next());
        JSONObject data = child(sheet, "data");
        JSONObject table = child(data, "dataTable");
        return child(child(table, String.valueOf(row)), String.valueOf(col));
    }

    private static JSONObject child(JSONObject parent, String name) {
        JSONObject child = parent.getJSONObject(name);
        if (child == null) {
            child = new JSONObject(true);
            parent.put(name, child);
        }
        return child;
    }

    private static int toInt(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
    }

    private static byte[] gzip(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
