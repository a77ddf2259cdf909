/*
 * Identifies kinds of background work task by an integer value. Codes 0 to 6 cover closing work on
 * model tables, 7 to 15 cover summary, calculation and complement tasks, and 100 is a scheduled
 * group query. getValue gives the stored number. getEnum and parseEnum turn a number, or anything
 * whose text is a number, back into a constant.
 */
package kd.macc.faf.enums;

public enum FAFWorkTaskTypeEnum {
    /******************结账相关枚举 STR***********************/
    //创建模型表
    Create_Table_Task(0),
    //删除模型表；
    Drop_Table_Task(1),
    //查询并插入底层数据；
    Query_DB_Data_Task(2),
    //自定义修改状态或者回滚;
    Change_Status_OR_RollBack(3),
    //查询并插入底层数据（分组同步数据）,
    Query_DB_Data_Sync_Group_Task(4),
    //标记删除状态（标记模型表需要删除的数据）,
    Mark_Delete_Status_Task(5),
    //反删除状态（反标记模型表删除的数据）或者删除数据（软删除模型表标记了删除状态的数据）
    Rollback_Delete_Status_Or_Delete_Data_Task(6),
    /******************结账相关枚举 END***********************/

    /*****************gl同步更新相关枚举 STR**********************/
    /**
     * 底层模型汇总
     */
    SUMMARY_MODEL_TASK(7),
    /**
     * 上层模型计算多度量前置任务
     */
    CALCULATE_MODEL_MEASURE_TASK(8),
    /*****************gl同步更新相关枚举 END**********************/


    /*****************gl汇总更新相关枚举 STR**********************/
    /**
     * 上层模型多度量计算基础数据汇总生产分配任务
     */
    SUMMARY_CALCULATE_MODEL_Group_Task(9),
    /**
     * 上层模型多度量计算分配/生产任务
     */
    SUMMARY_CALCULATE_MODEL_Task(10),
    /**
     * 上层模型多度量基础数据汇总处理
     */
    QUERY_SUMMARY_CALCULATE_MODEL_Group_Task(11),
    /*****************gl汇总更新相关枚举 END***********************/

    /*****************gl汇总手动计算相关枚举 STR**********************/
    /**
     * 手工导入/调整按需计算（业务模型做如上计算）
     */
    CALCULATE_MODEL_LAZY_TASK(12),

    /*****************gl汇总手动计算相关枚举 END**********************/

    /*****************模型补齐数据相关枚举 STR**********************/
    /**
     * 模型补齐数据（业务模型）
     */
    COMPLEMENT_MODEL_TASK(13),
    /**
     * 模型汇总数据补齐（上层汇总/分配模型）
     */
    COMPLEMENT_CALCULATE_MODEL_LAZY_TASK(14),
    /**
     * 上层模型多度量补齐计算分配任务
     */
    COMPLEMENT_CALCULATE_MODEL_TASK(15),

    /*****************模型补齐数据相关枚举 END**********************/


    /*****************gl手动计算参数上的汇总表数据 STR**********************/
    /**
     * 定时任务补齐（按期间反算）数据多次查询任务组
     */
    QUERY_SUMMARY_CALCULATE_MODEL_Group_Task_Schedule(100);
    /*****************gl手动计算参数上的汇总表数据 END**********************/

    private int value;

    private FAFWorkTaskTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps through a hand-written switch and does not read value, so each new constant needs both
     * a constructor value and a case here. Null and unmapped numbers such as 16 or 99 return null.
     */
    public static FAFWorkTaskTypeEnum getEnum(Integer code) {
        // Checked first because switching on a null Integer would unbox it and throw
        // NullPointerException.
        if (code == null) {
            return null;
        }
        switch (code) {
            case 0:
                return Create_Table_Task;
            case 1:
                return Drop_Table_Task;
            case 2:
                return Query_DB_Data_Task;
            case 3:
                return Change_Status_OR_RollBack;
            case 4:
                return Query_DB_Data_Sync_Group_Task;
            case 5:
                return Mark_Delete_Status_Task;
            case 6:
                return Rollback_Delete_Status_Or_Delete_Data_Task;
            case 7:
                return SUMMARY_MODEL_TASK;
            case 8:
                return CALCULATE_MODEL_MEASURE_TASK;
            case 9:
                return SUMMARY_CALCULATE_MODEL_Group_Task;
            case 10:
                return SUMMARY_CALCULATE_MODEL_Task;
            case 11:
                return QUERY_SUMMARY_CALCULATE_MODEL_Group_Task;
            case 12:
                return CALCULATE_MODEL_LAZY_TASK;
            case 13:
                return COMPLEMENT_MODEL_TASK;
            case 14:
                return COMPLEMENT_CALCULATE_MODEL_LAZY_TASK;
            case 15:
                return COMPLEMENT_CALCULATE_MODEL_TASK;
            // The only code outside the contiguous 0 to 15 range.
            case 100:
                return QUERY_SUMMARY_CALCULATE_MODEL_Group_Task_Schedule;
        }
        return null;
    }

    /**
     * Accepts any object by its trimmed text, so " 7 " gives SUMMARY_MODEL_TASK. Text that is not
     * an integer, such as "7.0" from a Double, makes Integer.valueOf throw, and the catch turns
     * that into null.
     */
    public static FAFWorkTaskTypeEnum parseEnum(Object code) {
        if (code == null) {
            return null;
        }
        try {
            return getEnum(Integer.valueOf(code.toString().trim()));
        } catch (Exception ex) {
            return null;
        }
    }
}
