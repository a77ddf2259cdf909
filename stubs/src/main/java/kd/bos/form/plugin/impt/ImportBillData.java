// Stand-in for the Kingdee Cosmic platform's ImportBillData: one bill read from an import file, its row there and its
// field values.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
