package app.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import app.config.ConfigLoader;
import stubs.bank.BankStandIn;

/**
 * Starts AutoTaskServlet as web.xml declares it: tasks are scheduled by .time (heartbeat) and by .delay (monitor),
 * and a task with neither fails alone. The bank stand-in (in-process, free port; bank.url and url point at it) shows
 * which ran by the b2e0000 messages its monitor received.
 */
class AutoTaskServletTest {

    private BankStandIn bank;

    private AutoTaskServlet servlet;

    @BeforeEach
    void startBank() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("bank.port", "0");
        bank = BankStandIn.start(settings);
        // The default ConfigLoader's private config field is reached by reflection, and bank.url
        // and url are pointed at this test's bank. These two keys are not restored afterwards.
        Field config = ConfigLoader.class.getDeclaredField("config");
        config.setAccessible(true);
        PropertiesConfiguration shipped = (PropertiesConfiguration) config.get(ConfigLoader.getDefault());
        shipped.setProperty("bank.url", "http://127.0.0.1:" + bank.getPort() + "/b2e/monitor");
        shipped.setProperty("url", "http://127.0.0.1:" + bank.getPort() + "/b2e/trans");
    }

    @AfterEach
    void stop() {
        if (servlet != null) {
            // servlet stays null if startServlet failed before the assignment.
            servlet.cancelTasks();
        }
        bank.stop();
    }

    @Test
    void startsTasksByTimeAndByDelayFromShippedSettings() throws Exception {
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml"));
        // This reads only the first servlet-class and the first param-value, so it depends on
        // AutoTaskServlet and its task file coming first in web.xml.
        String servletClass = webXml.getElementsByTagName("servlet-class").item(0).getTextContent().trim();
        String taskFile = webXml.getElementsByTagName("param-value").item(0).getTextContent().trim();

        startServlet(servletClass, taskFile);

        assertTrue(waitFor("<remark1>B2ecHeartBeat</remark1>"), "heartbeat (.time) did not run");
        assertTrue(waitFor("<todaycallcount>"), "monitor (.delay) did not run");
    }

    @Test
    void taskWithoutTimeOrDelayFailsAloneAndTheRestStart() throws Exception {
        startServlet(AutoTaskServlet.class.getName(), "autotask-unscheduled.properties");

        assertTrue(waitFor("<remark1>B2ecHeartBeat</remark1>"), "task after the failed one did not run");
    }

    private void startServlet(String servletClass, String taskFile) throws Exception {
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ServletContext.class }, (proxy, method, args) -> null);
        ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ServletConfig.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getInitParameter":
                        // The task file is given only for the auto.task.properties parameter. Any
                        // other parameter name gets null.
                        return "auto.task.properties".equals(args[0]) ? taskFile : null;
                    case "getServletContext":
                        return context;
                    case "getServletName":
                        return "AutoTaskServlet";
                    default:
                        return null;
                    }
                });
        // The cast fails if the named class is not an AutoTaskServlet.
        servlet = (AutoTaskServlet) Class.forName(servletClass).getDeclaredConstructor().newInstance();
        // init(config) schedules the tasks and returns, and the test then waits for their
        // messages.
        servlet.init(config);
    }

    /** Whether the bank's monitor receives a message holding part within 15 seconds. */
    private boolean waitFor(String part) throws Exception {
        HttpRequest list = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + bank.getPort() + "/b2e/monitor")).build();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        // The loop checks every 100 ms with a new client and returns true at the first response
        // that contains part.
        while (System.nanoTime() < end) {
            if (HttpClient.newHttpClient().send(list, HttpResponse.BodyHandlers.ofString()).body().contains(part)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
