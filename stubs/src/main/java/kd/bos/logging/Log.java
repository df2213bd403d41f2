// Stand-in for the platform's log (stubs/).
package kd.bos.logging;

public interface Log {

    void info(String message);

    void warn(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
