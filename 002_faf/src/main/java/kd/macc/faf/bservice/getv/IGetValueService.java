/*
 * Contract for syncing a get-value model's data. An implementation that does not override syncdata
 * rejects every call with a business exception.
 */
package kd.macc.faf.bservice.getv;

import java.util.Set;

import kd.bos.exception.KDBizException;

/**
 * 取值函数服务
 */
public interface IGetValueService {

    /**
     * 更新数据
     *
     * @param periodIds 需要更新的期间
     */
    default void syncdata(Set<Long> periodIds) {
        throw new KDBizException("this model not support syncdata.");
    }
}
