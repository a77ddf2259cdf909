/*
 * Holds one period row for offset pairing. Its keys join the level with a position in the ordered
 * list, so two rows match only at the same level and the intended distance.
 */
package kd.macc.faf.bservice.index.helper;

public class LinkPeriodDataRow {
    private final Long id;
    private final Integer level;
    private final int periodyear;
    private final int periodnumber;

    public LinkPeriodDataRow(Integer level, Long id, int periodyear, int periodnumber) {
        this.level = level;
        this.id = id;
        this.periodyear = periodyear;
        this.periodnumber = periodnumber;
    }

    public Long getId() {
        return id;
    }

    /**
     * Key of the row that lies offset positions ahead; for example, level 3 at index 5 with offset
     * 2 gives 3-7.
     */
    public String getOffsetKey(int index, int offset) {
        return level + "-" + (index + offset);
    }

    public String getCurrKey(int i) {
        return level + "-" + i;
    }

    @Override
    public String toString() {
        return "FASPeriodDTO{" +
                "id=" + id +
                ", level=" + level +
                ", periodyear=" + periodyear +
                ", periodnumber=" + periodnumber +
                '}';
    }
}
