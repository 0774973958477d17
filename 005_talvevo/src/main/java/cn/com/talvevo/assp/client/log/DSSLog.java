package cn.com.talvevo.assp.client.log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Log of the stream client (DSS). Besides messages it can tee a request or a response
 * stream into the log: {@code debug(OutputStream)} / {@code debug(InputStream)} return a
 * stream that writes / reads through and copies the bytes to the log.
 * Implementations: SystemConsoleLog, FileDSSLog, Log4jDSSLog (chosen by DSSLogFactory).
 */
public interface DSSLog {

    /** Whether messages are to be logged at all (config key PrintLog). */
    boolean isPrintLog();

    void debug(Object message);

    void debug(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    InputStream debug(InputStream in);

    OutputStream debug(OutputStream out);

    InputStream info(InputStream in);

    OutputStream info(OutputStream out);
}
