/*
 * Defines a string format for one export unit: the key followed by the base64 serialization of
 * whatever loadData returns. Implementors provide getKey, loadData and parseImport; exportToString
 * and importString add and check the key prefix. afterExcueteSave is a hook that
 * DynamicExImportProcessor calls after each successful save.
 */
package kd.macc.faf.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <pre>
 *    基础的导出导入接口，可以处理字符串格式的导出和导入
 *    供子类继承实现，
 *    实现了 exportToString,importString ，
 *    在子类中当实现 loadData,parseImport 等两个方法即可
 *    提供 字符串的导出导入方法
 * </pre>
 */
public interface IDataExImport {
    Log logger = LogFactory.getLog(IDataExImport.class);

    /**
     * 获取 单据 导入导出的 标识
     *
     * @return
     */
    String getKey();

    /**
     * 获取 单据 导入导出的 提示信息
     *
     * @return
     */
    default String getTip() {
        return getKey();
    }


    /**
     * 加载导出数据
     *
     * @return
     */
    Object loadData();

    default String exportToString() {
        Object obj = loadData();
        if (obj != null)
            return getKey() + SerializationUtils.serializeToBase64(obj);
        // With no data, the output is the key alone; importString accepts it and passes an empty
        // string to parseImport.
        return getKey();
    }

    /**
     * 导入字符串
     */
    default void importString(String _dynbase64) {
        // Rejects text that does not start with this key; null input throws before the try.
        if (!_dynbase64.startsWith(getKey()))
            throw new KDBizException(ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。", "IDataExImport_0", "macc-faf-business", new Object[0]));
        try {
            parseImport(_dynbase64.substring(getKey().length()));
        } catch (KDBizException ex) {
            throw ex;
        } catch (KDException ex) {
            throw new KDBizException(ex.getMessage());
        } catch (Exception ex) {
            logger.info("解析导入文件发生错误:" + getTip(), ex);
            throw new KDBizException(ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。", "IDataExImport_0", "macc-faf-business", new Object[0]));
        }
    }

    public void parseImport(String dynbase64);

    /**
     * Unchecked cast: the type the caller expects must match what was serialized, for example
     * DynamicObject[] in DynamicExImport.parseImport.
     */
    public default <T> T deSerialize(String dynbase64) {
        return (T) SerializationUtils.deSerializeFromBase64(dynbase64);
    }

    /**
     * 业务单据 保存后，实现参考 DynamicExImportProcessor执行顺序
     *
     * @param success
     */
    default void afterExcueteSave(boolean success, DynamicObject dynamicObject) {

    }
}
