package kd.macc.faf.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 按字段模板批量构造数据：公共属性 + 字段列表 + 每行取值。
 * 字段列表中的 Object[] 表示分录：最后一个元素为分录标识，之前为分录字段；对应取值为行数组。
 */
public abstract class FAFTemplate {

    protected final String entityName;
    protected final Map<String, Object> commonProps = new LinkedHashMap<>();
    protected Object[] fields = new Object[0];
    protected final List<Object[]> valuesList = new ArrayList<>();

    protected FAFTemplate(String entityName) {
        this.entityName = entityName;
    }

    protected abstract FAFDynamicObjectTemplate build();

    public static class Builder {

        private final FAFTemplate template;

        protected Builder(FAFTemplate template) {
            this.template = template;
        }

        /**
         * 公共属性：状态、启用、创建人、创建时间
         */
        public Props propsCommon() {
            Props props = new Props(this);
            return props.put("status", "C").put("enable", "1")
                    .put("creator", RequestContext.get().getCurrUserId()).put("createtime", new Date());
        }

        public Builder setFields(Object[] fields) {
            template.fields = fields;
            return this;
        }

        public Builder addValues(Object[] values) {
            template.valuesList.add(values);
            return this;
        }

        public Builder addValuesList(List<Object[]> valuesList) {
            template.valuesList.addAll(valuesList);
            return this;
        }

        public FAFDynamicObjectTemplate finish() {
            return template.build();
        }
    }

    public static class Props {

        private final Builder builder;

        protected Props(Builder builder) {
            this.builder = builder;
        }

        public Props put(String key, Object value) {
            builder.template.commonProps.put(key, value);
            return this;
        }

        public Builder template() {
            return builder;
        }
    }
}
