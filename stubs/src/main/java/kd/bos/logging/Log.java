// Stand-in for the platform's log: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Info is dropped here; the platform log records it.
     */
    public void info(String msg) {
    }

    public void error(String msg) {
        System.err.println(name + ": " + msg);
    }

    public void error(Throwable e) {
        System.err.println(name + ": " + e);
    }

    public void error(String msg, Throwable e) {
        System.err.println(name + ": " + msg + " " + e);
    }
}
