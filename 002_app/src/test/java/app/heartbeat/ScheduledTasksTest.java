package app.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import app.client.ClientConfig;
import app.config.ConfigLoader;
import app.http.HttpConnector;
import app.http.JsonPushClient;
import app.push.PushClient;
import stubs.bank.BankStandIn;
import stubs.customer.CustomerStandIn;

/**
 * The scheduled tasks, each built from the shipped autotask.properties as AutoTaskServlet builds it and run
 * once against the bank and customer stand-ins (in-process, free ports); pushes to the customer over HTTP, and over
 * the socket (connecttype=socket).
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ScheduledTasksTest {

	/**
	 * A new instance is created for each test, so the queues and journals start empty.
	 */
	private BankStandIn bank;

	private CustomerStandIn customer;

	/**
	 * These are the shipped values, saved before setup changes them and restored afterwards.
	 * appKey is saved too, because two tests set _app_key to "wrong".
	 */
	private String bankUrl, custUrl, appKey;

	@BeforeEach
	void startStandIns() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("bank.port", "0");
		settings.setProperty("customer.port", "0");
		settings.setProperty("customer.socket.port", "0");
		bank = BankStandIn.start(settings);
		customer = CustomerStandIn.start(settings);
		// These are read before setting() overwrites them below.
		bankUrl = ConfigLoader.getDefault().getString2("bank.url");
		custUrl = ConfigLoader.getDefault().getString2("cust.url");
		appKey = ConfigLoader.getDefault().getString2("_app_key");
		setting("bank.url", bank("/b2e/monitor"));
		setting("cust.url", customer("/api"));
		HttpConnector.getInstance().setUrl(bank("/b2e/trans"));
		JsonPushClient.getInstance().setUrl(customer("/push"));
	}

	@AfterEach
	void stopStandIns() throws Exception {
		setting("bank.url", bankUrl);
		setting("cust.url", custUrl);
		setting("_app_key", appKey);
		// The singletons get their URLs back from the settings files, not from saved fields.
		HttpConnector.getInstance().setUrl(ConfigLoader.getDefault().getString2("url"));
		JsonPushClient.getInstance().setUrl(ConfigLoader.forFile("configureforpush.properties").getString2("url"));
		bank.stop();
		customer.stop();
	}

	@Test
	void heartBeatTaskSendsTheHeartbeatToTheMonitor() throws Exception {
		// run() is called directly, without a Timer.
		task("heartbeat").run();

		// A GET on the monitor endpoint lists the messages it has received.
		String received = http("GET", bank("/b2e/monitor"), "");
		assertTrue(received.contains("<trncod>b2e0000</trncod>") && received.contains("<remark1>B2ecHeartBeat</remark1>"), received);
	}

	@Test
	void syncMonitorTaskSendsTheStatisticsAndResetsTodays() throws Exception {
		// This is the statistics file MonitorInfo keeps. The task resets counters in it, so the
		// shipped bytes are put back in finally.
		Path file = Path.of(MonitorInfo.getInstance().getMonitorInfoFile());
		byte[] shipped = Files.readAllBytes(file);
		try {
			// The seeded values are 7 calls in total and 3/2/1 calls today by duration bucket,
			// with a day's maximum of 6100.
			Files.writeString(file, "callcount=7\ntodaycallcount=3\ntodaycallcount1s=2\ntodaycallcount5s=1\ntodaymaxreturntime=6100\n");

			task("monitor").run();

			String received = http("GET", bank("/b2e/monitor"), "");
			assertTrue(received.contains("<callcount>7</callcount>") && received.contains("<todaycallcount>3</todaycallcount>")
					&& received.contains("<todaymaxreturntime>6100</todaymaxreturntime>"), received);
			Properties after = new Properties();
			after.load(Files.newBufferedReader(file));
			assertEquals("7", after.getProperty("callcount"));
			// After a successful send the total stays at 7, and the four day values all become 0,
			// which gives "0|0|0|0".
			assertEquals("0|0|0|0", after.getProperty("todaycallcount") + "|" + after.getProperty("todaycallcount1s") + "|"
					+ after.getProperty("todaycallcount5s") + "|" + after.getProperty("todaymaxreturntime"));

			// a monitor that answers with an error page gets nothing reset
			Files.writeString(file, "callcount=7\ntodaycallcount=3\n");
			setting("bank.url", bank("/nowhere"));
			task("monitor").run();
			// Loading into the same Properties overwrites the keys the new file has. Only
			// todaycallcount is checked.
			after.load(Files.newBufferedReader(file));
			assertEquals("3", after.getProperty("todaycallcount"));
		} finally {
			Files.write(file, shipped);
		}
	}

	@Test
	void getCommandTaskPushesEachQueuedInstructionAndAcknowledgesWithTheCustomersReply() throws Exception {
		// Each queued command carries a batch and a branch. The customer numbers its pushes 1, 2
		// in its journal and replies with that seq.
		http("POST", bank("/b2e/queue/command?batch=B0601&branch=110001"), "{\"payee\":\"李雷\",\"amount\":\"100.00\"}");
		http("POST", bank("/b2e/queue/command?batch=B0602&branch=110002"), "{\"payee\":\"Han\",\"amount\":\"2.00\"}");

		task("getcommand").run();

		assertEquals("1 push {\"payee\":\"李雷\",\"amount\":\"100.00\"}\n2 push {\"payee\":\"Han\",\"amount\":\"2.00\"}",
				http("GET", customer("/customer/journal"), ""));
		String queue = http("GET", bank("/b2e/queue/command"), "");
		// The bank stores each acknowledgement with the payload and the customer's exact reply,
		// seq included.
		assertTrue(queue.contains("B0601/110001 acknowledged payload={\"payee\":\"李雷\",\"amount\":\"100.00\"} reply={\"code\":\"0000\",\"seq\":1}")
				&& queue.contains("B0602/110002 acknowledged payload={\"payee\":\"Han\",\"amount\":\"2.00\"} reply={\"code\":\"0000\",\"seq\":2}"), queue);
	}

	@Test
	void getCommandTaskPushesOverTheSocketWhenConnecttypeIsSocket(@TempDir Path home) throws Exception {
		http("POST", bank("/b2e/queue/command?batch=B0601&branch=110001"), "{\"payee\":\"李雷\"}");
		// The socket client singleton is aimed at the customer's socket port.
		PushClient.getInstance().setPort(customer.getSocketPort());
		// This file sets connecttype=socket, and the task finds it through the swapped user.home.
		Files.writeString(home.resolve("configureforpush.properties"), "connecttype=socket\n");
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString()); // read before the shipped settings
		try {
			task("getcommand").run();
		} finally {
			// user.home is a JVM-wide property, so it goes back in finally even if the task
			// throws.
			System.setProperty("user.home", userHome);
		}

		assertEquals("1 socket push {\"payee\":\"李雷\"}", http("GET", customer("/customer/journal"), ""));
		String queue = http("GET", bank("/b2e/queue/command"), "");
		assertTrue(queue.contains("acknowledged payload={\"payee\":\"李雷\"} reply={\"code\":\"0000\",\"seq\":1}"), queue);
	}

	@ParameterizedTest
	@CsvSource({ "pushresult, result", "balancepush, balance", "accountdetailpush, detail" })
	void pushTaskDrainsItsQueueToTheCustomerAndAcknowledgesEachItem(String name, String queue) throws Exception {
		http("POST", bank("/b2e/queue/" + queue), "{\"n\":1}");
		http("POST", bank("/b2e/queue/" + queue), "{\"n\":2}");

		task(name).run();

		String items = http("GET", bank("/b2e/queue/" + queue), "");
		// Both items must be acknowledged with the customer's reply, numbered seq 1 and 2 in queue
		// order.
		assertTrue(items.contains("acknowledged payload={\"n\":1} reply={\"code\":\"0000\",\"seq\":1}")
				&& items.contains("acknowledged payload={\"n\":2} reply={\"code\":\"0000\",\"seq\":2}"), items);
	}

	@Test
	void jsonFetchTaskForwardsTheCustomersRequestsToTheBankAndTheBanksAnswerBack() throws Exception {
		http("POST", customer("/customer/outbox"), "{\"order\":\"O-1\"}");

		task("jsonfetch").run();

		String json = http("GET", bank("/b2e/queue/json"), "");
		// The bank got the outbox as a JSON array and replied with seq "00000001". That reply then
		// reached the customer as a query entry.
		assertTrue(json.startsWith("json 00000001 received payload=[{\"order\":\"O-1\"}] reply={\"code\":\"0000\",\"seq\":\"00000001\"}"), json);
		assertEquals("1 query {\"code\":\"0000\",\"seq\":\"00000001\"}", http("GET", customer("/customer/journal"), ""));

		// the customer refuses a wrong _app_key: nothing reaches the bank
		http("POST", customer("/customer/outbox"), "{\"order\":\"O-2\"}");
		// The wrong key stays in place until stopStandIns restores appKey.
		setting("_app_key", "wrong");
		task("jsonfetch").run();
		// The bank's queue is unchanged, so O-2 was never forwarded.
		assertEquals(json, http("GET", bank("/b2e/queue/json"), ""));
	}

	@Test
	void updateStatusTaskHandsTheUpdateToTheCustomerAndItsReplyToTheBank() throws Exception {
		http("POST", bank("/b2e/queue/status"), "{\"seq\":\"9\",\"status\":\"paid\"}");

		task("updatestatus").run();

		assertEquals("1 update {\"seq\":\"9\",\"status\":\"paid\"}", http("GET", customer("/customer/journal"), ""));
		// The bank's status queue numbers items 00000001 onward and records the customer's reply
		// next to the acknowledgement.
		assertEquals("status 00000001 acknowledged payload={\"seq\":\"9\",\"status\":\"paid\"} reply={\"code\":\"0000\",\"seq\":1}\n",
				http("GET", bank("/b2e/queue/status"), ""));

		// a refused update is reported to the bank as failed
		setting("_app_key", "wrong");
		http("POST", bank("/b2e/queue/status"), "{\"seq\":\"10\"}");
		task("updatestatus").run();
		// The second item, 00000002, is recorded as failed, with no reply attached.
		assertTrue(http("GET", bank("/b2e/queue/status"), "").endsWith("status 00000002 failed payload={\"seq\":\"10\"}\n"));
	}

	@Test
	void updateStatusTaskReportsAFailureToTheBankWhenTheCustomerApiIsDown() throws Exception {
		http("POST", bank("/b2e/queue/status"), "{\"seq\":\"9\"}");
		customer.stop();

		task("updatestatus").run();

		assertEquals("status 00000001 failed payload={\"seq\":\"9\"}\n", http("GET", bank("/b2e/queue/status"), ""));
	}

	@Test
	void emptyCustomerReplyIsRefusedByTheBankAndTheTaskStops() throws Exception {
		// not JSON: the customer's push answers nothing, the bank refuses the acknowledgement (no 5600000)
		http("POST", bank("/b2e/queue/command?batch=B0601&branch=110001"), "not json");
		// This item has the same batch as the first but a different branch.
		http("POST", bank("/b2e/queue/command?batch=B0601&branch=110002"), "{\"n\":2}");

		task("getcommand").run();

		// Both items are still queued and the journal is empty, so the task stopped at the first
		// item instead of going on to the second.
		assertEquals("command B0601/110001 queued payload=not json\ncommand B0601/110002 queued payload={\"n\":2}\n",
				http("GET", bank("/b2e/queue/command"), ""));
		assertEquals("", http("GET", customer("/customer/journal"), ""));
	}

	/** The task named name, built as AutoTaskServlet builds it from the shipped auto-task settings. */
	private static TimerTask task(String name) throws Exception {
		// ClientConfig selects the section of that name, and getTask() gives the class to load.
		ClientConfig config = new ClientConfig(ConfigLoader.forFile("autotask.properties"), name);
		// The class is loaded through the context class loader and built with its ClientConfig
		// constructor. It is cast to TimerTask so run() can be called once.
		return (TimerTask) Thread.currentThread().getContextClassLoader().loadClass(config.getTask())
				.getConstructor(ClientConfig.class).newInstance(config);
	}

	private static void setting(String key, String value) throws Exception {
		// The default ConfigLoader's private config field is reached by reflection, and the key is
		// set on that PropertiesConfiguration.
		Field config = ConfigLoader.class.getDeclaredField("config");
		config.setAccessible(true);
		((PropertiesConfiguration) config.get(ConfigLoader.getDefault())).setProperty(key, value);
	}

	private String bank(String path) {
		return "http://127.0.0.1:" + bank.getPort() + path;
	}

	private String customer(String path) {
		return "http://127.0.0.1:" + customer.getPort() + path;
	}

	/**
	 * A new client is made for every call. A body is sent even for GET. The response body is
	 * returned whatever its status, so error pages come back as text.
	 */
	private static String http(String method, String url, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}
}
