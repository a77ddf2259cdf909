package kd.macc.faf.system;

/**
 * 模型标记升级
 */
public interface IModelMarkUpgrade {

    /**
     * 按模型执行升级
     * @param modelId 模型id
     * @return 是否成功
     */
    boolean upgrade(Long modelId);

}
