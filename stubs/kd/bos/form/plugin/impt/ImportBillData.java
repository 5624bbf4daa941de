// Stand-in for the Kingdee platform's ImportBillData: one imported bill, its JSON and its rows in the file.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    private ImportEntityMapping entityMapping;

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }

    public void setEntityMapping(ImportEntityMapping entityMapping) {
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
