/*
 * Receives log output at debug, info, warn and error levels.
 */
package at.anext.nxi;

public interface NXLog {

    void warn(Exception exc);

    void warn(String txt, Exception exc);

    void debug(String txt);

    void info(String txt);

    void error(String txt, Throwable exc);

}
