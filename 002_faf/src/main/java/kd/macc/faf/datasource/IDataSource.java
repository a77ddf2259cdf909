package kd.macc.faf.datasource;

/**
 * @desc: 维度成员数据源
 */
public interface IDataSource {
}
