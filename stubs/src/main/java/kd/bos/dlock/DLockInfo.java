// Stand-in for the Kingdee Cosmic platform's DLockInfo: who holds a lock key and for what.
package kd.bos.dlock;

public class DLockInfo {

    private final String key;
    private final String desc;
    final DLock owner;

    DLockInfo(String key, String desc, DLock owner) {
        this.key = key;
        this.desc = desc;
        this.owner = owner;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "DLockInfo{key=" + key + ", desc=" + desc + "}";
    }
}
