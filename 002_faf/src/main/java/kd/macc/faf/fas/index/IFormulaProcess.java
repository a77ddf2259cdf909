package kd.macc.faf.fas.index;

import java.util.List;

import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 复合指标的计算过程：按公式由其引用的指标计算
 */
public interface IFormulaProcess extends IComparison {

    /**
     * @return 指标公式（按指标编码）
     */
    String getIndexformula();

    /**
     * @return 公式中的指标
     */
    List<FAFIndex> getIndexformulaargs();

    /**
     * @return 公式中全部复合指标逐层展开为基础指标后的公式
     */
    String getFlatElementaryIndexFormula();

    /**
     * @return 公式最终依赖的全部基础指标的聚合过程
     */
    List<IAggregateProcess> getAllAggregateProcess();
}
