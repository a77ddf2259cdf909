package kd.macc.faf.olap;

import java.io.Serializable;

/**
 * 列值转换器：按读取类别（index）从源行读取若干列值，转换为目标值
 *
 * @param <S> 源行类型
 * @param <T> 转换结果类型
 */
public interface IColumnValueConverter<S, T> extends Serializable {

    /**
     * 转换
     *
     * @param index 读取类别索引
     * @param srcRowValue 源行
     * @param controlParam 控制参数
     * @return 转换结果，无匹配时为 null
     */
    T convert(int index, S srcRowValue, Object... controlParam);

    /**
     * @param index 读取类别索引
     * @return 该类别要读取的列数
     */
    int getCategoryCnt(int index);
}
