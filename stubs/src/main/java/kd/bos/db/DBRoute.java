// Stand-in for the platform's database route: every route reaches the one stand-in H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("sys");
    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public String getRouteKey() {
        return name;
    }
}
