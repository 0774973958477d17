package app.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import app.config.ConfigLoader;

/**
 * Starts AutoTaskServlet as web.xml declares it; the b2e0000 messages of the heartbeat task (scheduled by .time)
 * and of the monitor task (scheduled by .delay) must reach the bank monitor address of configure.properties.
 */
class AutoTaskServletTest {

    private HttpServer bankMonitor;

    private final List<String> received = new CopyOnWriteArrayList<String>();

    private AutoTaskServlet servlet;

    @BeforeEach
    void startBankMonitor() throws Exception {
        URL url = new URL(ConfigLoader.getDefault().getString2("bank.url"));
        bankMonitor = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        bankMonitor.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ok);
            }
        });
        bankMonitor.start();
    }

    @AfterEach
    void stop() {
        if (servlet != null) {
            servlet.cancelTasks();
        }
        bankMonitor.stop(0);
    }

    @Test
    void startsTasksByTimeAndByDelayFromShippedSettings() throws Exception {
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml"));
        String servletClass = webXml.getElementsByTagName("servlet-class").item(0).getTextContent().trim();
        String taskFile = webXml.getElementsByTagName("param-value").item(0).getTextContent().trim();

        startServlet(servletClass, taskFile);

        assertTrue(waitFor("<remark1>B2ecHeartBeat</remark1>"), "heartbeat (.time) did not run: " + received);
        assertTrue(waitFor("<todaycallcount>"), "monitor (.delay) did not run: " + received);
    }

    @Test
    void taskWithoutTimeOrDelayFailsAloneAndTheRestStart() throws Exception {
        startServlet(AutoTaskServlet.class.getName(), "autotask-unscheduled.properties");

        assertTrue(waitFor("<remark1>B2ecHeartBeat</remark1>"), "task after the failed one did not run: " + received);
    }

    private void startServlet(String servletClass, String taskFile) throws Exception {
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ServletContext.class }, (proxy, method, args) -> null);
        ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ServletConfig.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getInitParameter":
                        return "auto.task.properties".equals(args[0]) ? taskFile : null;
                    case "getServletContext":
                        return context;
                    case "getServletName":
                        return "AutoTaskServlet";
                    default:
                        return null;
                    }
                });
        servlet = (AutoTaskServlet) Class.forName(servletClass).getDeclaredConstructor().newInstance();
        servlet.init(config);
    }

    private boolean waitFor(String part) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < end) {
            for (String body : received) {
                if (body.contains(part)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
