/*
 * Loads a single bill by ID through the cache and throws a business exception when the ID is null
 * or zero, or when no bill is found; the message starts with the caller's prefix.
 */
package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 实体帮助类
 */
public class EntityHelper {
    private EntityHelper(){}

    /**
     * 根据ID查询单据，如果不存在，抛出异常
     * @param billId 单据ID
     * @param entityNumber 单据实体编码
     * @param entityNamePrefix 单据实体名称前缀，用于异常信息提示
     * @return 单据数据
     */
    public static DynamicObject queryAssertExist(Long billId, String entityNumber, String entityNamePrefix) {
        if(billId == null || billId == 0){
            throw new KDBizException(entityNamePrefix + " id must not be null");
        }
        // Reached only with a non-zero ID; a null result from the cache load is thrown as an
        // exception below rather than returned.
        DynamicObject billDy = BusinessDataServiceHelper.loadSingleFromCache(billId, entityNumber);
        if(billDy == null){
            throw new KDBizException(entityNamePrefix + " id "+ billId + " not exist");
        }
        return billDy;
    }
}
