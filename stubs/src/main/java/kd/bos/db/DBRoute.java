// Stand-in for the Kingdee Cosmic platform's DBRoute: names the database a statement goes to (here all go to one H2 database).
package kd.bos.db;

import java.util.Objects;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
