/*
 * Validates report items (pa_reportitem) on save, and can find which other items reference given
 * item numbers. onAddValidators registers LoopDependValidator. For each entity, the validator
 * checks the number format, then, for items with comptype "1", rejects a formula that depends on
 * itself. It then builds a number-to-dependencies map from stored comptype "1" items in the same
 * groups and walks it depth-first to find cycles. Entities that pass are added to that map in
 * batch order, so later entities in the same save are checked against earlier ones too.
 */
package kd.macc.faf.report.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

public class FAFReportItemValidate extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new LoopDependValidator());
    }

    /**
     * Returns the names of report items whose dep entries reference any of the given numbers,
     * leaving out the items whose ids are listed, so an item's own references do not count. A
     * duplicate name appears once because of the set.
     */
    public static Set<String> checkBeDepend(@NotNull Collection<Long> ids, @NotNull Collection<String> numbers){
        QFilter[] qFilters = new QFilter[] {
                new QFilter("dep.itemnumber", "in",numbers),
                new QFilter("id", "not in", ids)
        };
        Set<String> set = new HashSet<>(16);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("PAReportItemFormplugin.checkBeDepend", "pa_reportitem", "name", qFilters, null)){
            while (dataSet.hasNext()){
                Row next = dataSet.next();
                set.add(next.getString("name"));
            }
        }
        return set;
    }

    /**
     * Single-item form that wraps both arguments in one-element sets and delegates to the
     * collection overload.
     */
    public static Set<String> checkBeDepend(@NotNull Long id, @NotNull String number){
        return checkBeDepend(Collections.singleton(id), Collections.singleton(number));
    }


    static class LoopDependValidator extends AbstractValidator {

        @Override
        public void validate() {
            // list collects entities that still need the cross-item loop check, and groupIds
            // collects the groups whose stored items form the dependency map.
            List<DataEntityMessage> list = new ArrayList<>(16);
            Set<Long> groupIds = new HashSet<>(16);

            for (int i = 0; i < dataEntities.length; i++) {
                ExtendedDataEntity dataEntity = dataEntities[i];
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                String comptype = dynamicObject.getString("comptype");
                String number = dynamicObject.getString("number");

                // The number must be one or more ASCII letters, digits or underscores, so "A_1"
                // passes and "A-1" fails. A failing entity gets only this message and skips the
                // dependency checks.
                if(!number.matches("[0-9_A-Za-z]+")){
                    addMessage(dataEntity, String.format(
                            ResManager.loadKDString("编号：%s 只支持字母+数字+下划线的组合。", "FAFReportItemValidate_0", "macc-faf-formplugin", new Object[0]), number));
                } else if ("1".equals(comptype)) {
                    Long group_id = dynamicObject.getLong("group_id");
                    groupIds.add(group_id);
                    DynamicObjectCollection dep = dynamicObject.getDynamicObjectCollection("dep");
                    // Duplicate itemnumber values across dep rows collapse into one set entry.
                    Set<String> itemnumbers = (Set<String>) dep.stream().map(p -> p.getString("itemnumber")).collect(Collectors.toSet());
                    if(itemnumbers.contains(number)){
                        addMessage(dataEntity, String.format(
                                ResManager.loadKDString("“%s”定义的公式存在自己依赖自己的情况。", "FAFReportItemValidate_1", "macc-faf-formplugin", new Object[0]), number));
                    }else {
                        // The index i is stored so the loop check can attach its message to the
                        // right entity later.
                        list.add(new DataEntityMessage(number, i, itemnumbers));
                    }
                }
            }

            if(!list.isEmpty()){
                // The dependency map holds only comptype "1" items from the groups of the entities
                // being checked.
                QFilter[] qFilters = new QFilter[] {
                        new QFilter("group", "in", groupIds),
                        new QFilter("comptype", "=", "1")
                };

                //构建依赖树
                Map<String, Set<String>> map = new HashMap<>(16);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(LoopDependValidator.class.getSimpleName(), "pa_reportitem",
                        "number,dep.itemnumber as devnumber", qFilters, null)){
                    while (dataSet.hasNext()){
                        Row next = dataSet.next();
                        String dbNumber = next.getString("number");
                        String devnumber = next.getString("devnumber");
                        // Each result row carries one dependency, so rows sharing a number are
                        // merged into one growing set, for example rows (A,B) and (A,C) give A ->
                        // {B, C}.
                        map.merge(dbNumber, new HashSet<>(
                                Collections.singleton(devnumber)),(ov, nv) ->{
                            ov.add(devnumber);
                            return ov;
                        });
                    }
                }


                for (DataEntityMessage dataEntityMessage : list) {
                    validate(dataEntityMessage, map);
                }
            }

        }

        private void validate(DataEntityMessage dataEntityMessage, Map<String, Set<String>> map){
            // The search starts with null as the current number, so the first call never matches
            // srcNumber and goes straight to the formula's own dependencies.
            if(validateLoop(dataEntityMessage.number, dataEntityMessage.itemnumbers, map, null, new HashSet<>(16))){
                addMessage(dataEntities[dataEntityMessage.dataEntitiesInndex], String.format(
                        ResManager.loadKDString("“%s”公式与现有的报表项目存在循环依赖的情况。", "FAFReportItemValidate_2", "macc-faf-formplugin", new Object[0]), dataEntityMessage.number));
            }else {
                // Overwrites any stored dependencies of this number with the new formula, so
                // entities later in the batch see the edited version rather than the saved one.
                map.put(dataEntityMessage.number, dataEntityMessage.itemnumbers); //构建依赖树
            }
        }


        /**
         * 校验循环依赖
         * @param srcNumber 初始化比较的编号
         * @param itemnumbers 设定的公式的编号
         * @param map 依赖树
         * @param number 当前遍历到的报表项目编号
         * @param exSet 不再向下查找的编号
         * @return 如果有循环依赖就返回true
         */
        private boolean validateLoop(@NotNull String srcNumber, Set<String> itemnumbers, @NotNull Map<String, Set<String>> map, String number, Set<String> exSet){
            // Reaching srcNumber again along a dependency path means a cycle. Example: checking A
            // with {B}, where the map holds B -> {C} and C -> {A}. The walk goes B, then C, then
            // the call for A, which returns true.
            if(srcNumber.equals(number)){
                return true;
            }
            // A number with no entry in the map, or an empty set, ends that branch without a
            // cycle.
            if(itemnumbers == null || itemnumbers.isEmpty()){
                return false;
            }
            for (String itemnumber : itemnumbers) {
                Set<String> numberset = null;
                // A number in exSet gets a null set, so the next call stops at that node after the
                // srcNumber comparison.
                if(!exSet.contains(itemnumber)){
                    numberset = map.get(itemnumber);
                }
                if(validateLoop(srcNumber, numberset, map, itemnumber, exSet)){
                    return true;
                }
            }
            return false;
        }

    }


    //待校验的报表项目及其依赖的编号
    static class DataEntityMessage{
        /**
         * dataEntities 的下标
         */
        int dataEntitiesInndex;
        /**
         * number is the item's own number, and itemnumbers holds the numbers its formula depends
         * on.
         */
        String number;
        Set<String> itemnumbers;

        public DataEntityMessage(String number, int dataEntitiesInndex, Set<String> itemnumbers) {
            this.number = number;
            this.dataEntitiesInndex = dataEntitiesInndex;
            this.itemnumbers = itemnumbers;
        }
    }
}
