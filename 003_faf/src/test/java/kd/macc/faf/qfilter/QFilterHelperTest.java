package kd.macc.faf.qfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/** QFilterHelper: null-safe and-join, and ORM filters turned into column ("f" + field) filters keeping the and/or nesting. */
class QFilterHelperTest {

    @Test
    void andConcatStartsFromTheSecondWhenTheFirstIsNull() {
        QFilter second = new QFilter("org", QCP.equals, 1L);
        assertSame(second, QFilterHelper.andConcat(null, second));
        QFilter first = new QFilter("period", QCP.equals, 2L);
        assertSame(first, QFilterHelper.andConcat(first, second));
        assertSame(second, first.getNests(false).get(0).getFilter());
    }

    @Test
    void sqlFilterPrefixesEveryFieldAndKeepsTheNesting() {
        QFilter orm = new QFilter("org", QCP.equals, 1L)
                .and(new QFilter("amount", QCP.large_than, 0).or(new QFilter("qty", QCP.less_than, 5)))
                .or(new QFilter("billno", QCP.like, "A%"));
        QFilter sql = QFilterHelper.toSqlQFilter(orm);
        assertEquals("forg", sql.getProperty());
        assertEquals(QCP.equals, sql.getCP());
        assertEquals(1L, sql.getValue());
        List<QFilter.QFilterNest> nests = sql.getNests(false);
        assertEquals(2, nests.size());
        assertTrue(nests.get(0).isAnd());
        assertEquals("famount", nests.get(0).getFilter().getProperty());
        QFilter.QFilterNest inner = nests.get(0).getFilter().getNests(false).get(0);
        assertEquals("or", inner.getOp());
        assertEquals("fqty", inner.getFilter().getProperty());
        assertEquals("or", nests.get(1).getOp());
        assertEquals("fbillno", nests.get(1).getFilter().getProperty());

        assertNull(QFilterHelper.toSqlQFilter(null));
        assertEquals("", QFilterHelper.toSql(null));
        assertEquals(sql.toString(), QFilterHelper.toSql(orm));
    }
}
