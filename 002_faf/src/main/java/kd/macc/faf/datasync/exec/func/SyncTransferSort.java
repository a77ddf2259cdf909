/*
 * Orders transfer rules so that each type "2" rule comes after the rules that write its source
 * fields, and sets type "7" rules aside in their own list. Each pass places types "1" and "3" and
 * any other type (except "7") straight into an insertion-ordered map keyed by target field name. A
 * type "2" rule is placed only once every one of its source fields is already a key; otherwise it
 * is deferred to the next pass.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class SyncTransferSort {

    /**
     * Keyed by target field name, and a second rule with the same name replaces the first while
     * keeping the first one's position.
     */
    private final LinkedHashMap<String, DataSyncTransfer> sortMap;
    private final List<DataSyncTransfer> col2RowList;

    public SyncTransferSort(List<kd.macc.faf.datasync.exec.data.DataSyncTransfer> dataTransfers) {
        sortMap = new LinkedHashMap<>();
        col2RowList = new ArrayList<>(10);
        LoopSort(dataTransfers, 0);
    }

    private void LoopSort(List<kd.macc.faf.datasync.exec.data.DataSyncTransfer> dataTransfers, int loop) {
        // Recursion stops as soon as a pass defers nothing.
        if(dataTransfers.isEmpty()){
            return;
        }
        List<DataSyncTransfer> temp = new ArrayList<>();

        for (DataSyncTransfer syncTransfer : dataTransfers) {
            if(Objects.equals(syncTransfer.getTransferType(), "1")||Objects.equals(syncTransfer.getTransferType(), "3")){// 单一映射只需要立刻传送，审计字段也需要立刻传送
                sortMap.put(syncTransfer.getFieldName(), syncTransfer);
            }
            else if(Objects.equals(syncTransfer.getTransferType(), "2")){// 多个来源的需要先检测目标字段，使用了本次循环赋值的字段，则延后执行
                List<String> sourceFields = syncTransfer.getSourceFields();
                boolean hasSource = true;
                for (String sourceField : sourceFields) {
                    // E.g. a rule for C from A and B waits until rules targeting A and B have been
                    // placed.
                    if (!sortMap.containsKey(sourceField)) {
                        hasSource = false;
                        break;
                    }
                }
                if (hasSource) {
                    sortMap.put(syncTransfer.getFieldName(), syncTransfer);
                } else {
                    temp.add(syncTransfer);
                }
            }else if(Objects.equals(syncTransfer.getTransferType(), "7")){
                col2RowList.add(syncTransfer);
            }
            else{
                sortMap.put(syncTransfer.getFieldName(), syncTransfer);
            }
        }
        // At most twelve passes run, for loop values 0 to 11, and type "2" rules still deferred
        // after that appear in neither list.
        if(loop>10){
            return;
        }
        this.LoopSort(temp,loop+1);
    }

    public List<DataSyncTransfer> getsort(){
        // A new list in placement order, so callers can change it without affecting the map.
        return new ArrayList<>(this.sortMap.values());
    }

    public List<DataSyncTransfer> getCol2RowList(){
        // The internal list itself is returned, not a copy.
        return this.col2RowList;
    }
}
