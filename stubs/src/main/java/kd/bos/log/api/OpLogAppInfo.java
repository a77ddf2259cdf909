// Stand-in for the Kingdee Cosmic platform's OpLogAppInfo: an operation-log record with operation key, multi-language texts and key word.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private static final long serialVersionUID = 1L;

    private String opKey;

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opNameBridge) {
        this.opKey = opKey;
        this.opName = opNameBridge == null ? null : opNameBridge.loadKDString();
    }

    /** The description is the bridge's text formatted with the arguments. */
    public void setOpDesc(MultiLangEnumBridge descBridge, String... args) {
        this.opDescription = descBridge == null ? null : String.format(descBridge.loadKDString(), (Object[]) args);
    }

    public void setKeyWord(String keyWord) {
        this.modifyBillNo = keyWord;
    }

    @Override
    public String toString() {
        return super.toString() + "{opKey=" + opKey + "}";
    }
}
