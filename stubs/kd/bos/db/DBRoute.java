// 宿主平台（kd.bos）的替身：数据库路由，每个路由一个库
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = of("meta");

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
}
