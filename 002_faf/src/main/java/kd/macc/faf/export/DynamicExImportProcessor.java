/*
 * Gathers the exporters of one import run and saves everything they cached inside a single
 * transaction. The subclass fills exImportList in setExImportList, which runs from the
 * constructor, and typically builds the exporters on dynMaps so that they share one cache.
 * executeSave walks the exporters in list order and runs the save operation once per cached
 * object, with the exlImport variable set.
 */
package kd.macc.faf.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <pre>
 *  DynamicExImport的集合，用于将DynamicExImpoort进行集中调用
 * </pre>
 */
public abstract class DynamicExImportProcessor {
    private final static Log logger = LogFactory.getLog(DynamicExImportProcessor.class);
    /**
     * 将DynamicExImport当中的数据都缓存在这个对象中，
     * 缓存分为很多个价，然后key=DynamicExImport当中的key
     * key2是number
     */
    protected final Map<String, Map<Object, DynamicObject>> dynMaps = new LinkedHashMap<>();
    /**
     * Filled once by the subclass; its order sets the order of saves.
     */
    protected final List<DynamicExImport> exImportList = new ArrayList<>();
    protected final Object pkvalue;

    /**
     * setExImportList runs inside this constructor, so fields declared by the subclass are not yet
     * assigned when it is called.
     */
    public DynamicExImportProcessor(Object pkvalue) {
        this.pkvalue = pkvalue;
        init();
    }

    // 输入DynamicExImport
    protected abstract void setExImportList(List<DynamicExImport> exImports);

    protected final void init() {
        setExImportList(exImportList);
    }

    /**
     * 执行保存，在保存时前后执行 DynamicExImport.afterExcueteSave等一些逻辑
     * <pre>
     *  保存时 需要执行导入 开关判断，在每个 exImport 中 有 byImport 判断
     * @return 执行结果
     */
    public OperationResult executeSave() {
        final TXHandle tx = TX.required("kd.macc.faf.export.DynamicExImportProcessor.executeSave");
        try {
            // Index of the current exporter, used to name it in the error message.
            int i = -1;
            try {
                for (final DynamicExImport exImport : exImportList) {
                    i++;
                    if (!exImport.byImport()) {
                        continue;
                    }
                    Map<Object, DynamicObject> objectMap = dynMaps.get(exImport.getKey());
                    // An exporter with no cache slot has nothing to save.
                    if (objectMap == null)
                        continue;
                    Collection<DynamicObject> values = objectMap.values();
                    for (final DynamicObject dynamicObject : values) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("exlImport", "true");
                        OperationResult result = OperationServiceHelper.executeOperate("save", exImport.getEntityName(), new DynamicObject[]{dynamicObject}, operateOption);
                        exImport.setImportSuccess(result.isSuccess());
                        // On the first failed save, the transaction is marked for rollback and the
                        // result is returned with the exporter's tip and the object's number
                        // appended.
                        if (result.isSuccess()) {
                            exImport.afterExcueteSave(result.isSuccess(), dynamicObject);
                        } else {
                            tx.markRollback();
                            result.setMessage(result.getMessage() + exImport.getTip() + dynamicObject.getString("number"));
                            return result;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("import_sys_faf save erro", ex);
                tx.markRollback();
                String erro = String.format(ResManager.loadKDString("%1$s：保存数据失败，%2$s。", "DynamicExImportProcessor_0", "macc-faf-business", new Object[0]), exImportList.get(i).getTip(), ex.getMessage());
                throw new KDBizException(erro);
            }
            // Reached only when every cached object has saved.
            return new OperationResult();
        } finally {
            // Closing in finally ends the transaction on every path, including the early return.
            tx.close();
        }
    }
}
