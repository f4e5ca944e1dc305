// Stand-in for the host platform's API (kd.bos): a database route; the stand-in has one database for all routes.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
