// Stand-in for the host platform's API (kd.bos): a logger that writes to standard error.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.err.println("INFO " + name + " - " + msg);
    }

    public void info(String msg, Throwable t) {
        info(msg);
        t.printStackTrace();
    }

    public void error(String msg) {
        System.err.println("ERROR " + name + " - " + msg);
    }
}
