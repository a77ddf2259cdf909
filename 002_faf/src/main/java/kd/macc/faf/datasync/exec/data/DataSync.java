/*
 * Base for data-sync objects identified by a code string. Equality and hash use only that code and
 * the exact runtime class. An object is built either from a bare code, with no backing dynamic
 * object, or from a DynamicObject. In the second case the code is read from the basedata number
 * property, the bill number field, or a plain "number" field, depending on the entity type.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;

/**
 * 数据同步对象基类，按标识编码判断相等
 *
 */
public class DataSync implements Serializable {

    private static final long serialVersionUID = 6988490729196712472L;

    /**
     * 标识编码（唯一标识）
     */
    protected final String number;

    /**
     * 数据同步本地缓存对象
     */
    protected final DynamicObject dynamic;

    /**
     * 按标识编码构造
     *
     * @param number 标识编码
     */
    public DataSync(String number) {
        this.dynamic = null;
        this.number = number;
    }


    /**
     * 按动态对象构造，编码取自基础资料编码或单据编号字段
     *
     * @param dynamic 数据同步本地缓存对象
     */
    public DataSync(DynamicObject dynamic) {
        // The message names the runtime subclass, so the failure shows which type was built.
        if (dynamic == null) {
            throw new KDBizException(getClass().getSimpleName() + " constructor params is null");
        }
        this.dynamic = dynamic;
        IDataEntityType dataEntityType = dynamic.getDataEntityType();
        if (dataEntityType instanceof BasedataEntityType) {
            number = dynamic.getString(((BasedataEntityType) dataEntityType).getNumberProperty());
        } else if (dataEntityType instanceof BillEntityType) {
            number = dynamic.getString(((BillEntityType) dataEntityType).getBillNo());
        } else {
            number = dynamic.getString("number");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means two different subclasses with the same code are never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataSync dataSync = (DataSync) o;
        return Objects.equals(number, dataSync.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number);
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getDynamic() {
        // Objects built from a bare code have no dynamic object, so this throws for them.
        if (dynamic == null) {
            throw new KDBizException("dynamic not init.");
        }
        return dynamic;
    }

    public Object getPkValue() {
        if (dynamic == null) {
            // For code-only objects the key is reported as 0L instead of throwing, unlike
            // getDynamic.
            return 0L;
        }
        return dynamic.getPkValue();
    }
}
