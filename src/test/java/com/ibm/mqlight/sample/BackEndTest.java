/*
 * Drives the message-driven beans end to end. start() opens a local HTTP listener that puts each
 * text1 value into frontend and sets hip.frontend.url to it. It then runs AppServer.main to start
 * the broker and subscribe the beans, and opens one JMS connection and session and one database
 * connection that all tests share. Each test picks a random id, seeds HIP tables with rows keyed
 * by it, and publishes to a topic. It then waits in next() for a text holding an id-tagged token
 * and checks that JSON or the rows recorded() reads back, so tests share topics and tables without
 * clearing them.
 */
package com.ibm.mqlight.sample;

import static org.junit.Assert.assertEquals;

import appserver.AppServer;
import com.ibm.bip.actions.MessageActions;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the beans as the start joins them, against the database that db/setup.sh
 * makes; what reaches the frontend is caught by a listener of the test's own.
 */
public class BackEndTest {
	private static final String WORDS = "mqlight/sysListener/words";
	/**
	 * Filled by the HTTP handler in start(), one decoded text1 value per request, and never
	 * cleared, so texts from earlier tests stay in it and next() skips them by token.
	 */
	private static final BlockingQueue<String> frontend = new LinkedBlockingQueue<>();
	private static final Random random = new Random();
	private static Connection jmsConn;
	private static Session jmsSess;
	private static java.sql.Connection db;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the URL; a
		// backlog of 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/StartupFrontend.jsp", exchange -> {
			// Takes everything after a leading text1= and decodes it as UTF-8, so the query must
			// begin with text1=, and any later parameters end up inside the value.
			frontend.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("text1=".length()), "UTF-8"));
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Set before AppServer.main, so it is already in place when the beans are created there.
		System.setProperty("hip.frontend.url", "http://localhost:" + server.getAddress().getPort() + "/StartupFrontend.jsp");
		AppServer.main(new String[0]);
		// The same connection factory AppServer uses for the beans; start() on the next line lets
		// the listeners that listen() adds receive messages.
		jmsConn = ((ConnectionFactory) new InitialContext().lookup("jms/MQLight-SysListener")).createConnection();
		jmsConn.start();
		jmsSess = jmsConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The credentials match the hip<>hip pair that AppServer serves by default on NewFile.jsp.
		db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/hip", "hip", "hip");
	}

	@Test
	public void sysListenerRecordsJsonNotificationAndRoutesIt() throws Exception {
		int id = nextId();
		update("insert into HIP.USERNOTIFICATIONPARAMS values (" + id + ", 'P" + id + "')");
		assertPassesOnlyJson(WORDS, listen("jms/routeTopic"), id);
		// For id 123456789 this reads null 0=null,123456789=v123456789: with no
		// SENDERNOTIFICATIONID the reference is null, and Q<id> has no parameter row, so its null
		// value is stored under 0 as the text null, which sorts before v.
		assertEquals("null 0=null," + id + "=v" + id, recorded(id));
	}

	@Test
	public void sysListenerRecordsSenderNotificationIdAsReferenceAndUnknownKeyUnderNoParameter() throws Exception {
		int id = nextId();
		String json = "{\"SENDERNOTIFICATIONID\":42,\"P" + id + "\":\"v" + id + "\",\"Q" + id + "\":\"w" + id + "\"}";
		// only the key that SysListenerMDB reads first has a parameter row
		JSONObject read = JSONObject.parse(json);
		read.remove("SENDERNOTIFICATIONID");
		// The parsed object is a HashMap, so whether P<id> or Q<id> comes first depends on
		// hashing, not on their order in the text.
		String known = read.keySet().iterator().next().toString();
		update("insert into HIP.USERNOTIFICATIONPARAMS values (" + id + ", '" + known + "')");
		BlockingQueue<String> route = listen("jms/routeTopic");
		publish(WORDS, jmsSess.createTextMessage(json));
		next(route, "v" + id);
		// Pairs are sorted by value, v before w. If P<id> was read first it gets <id> and Q<id>
		// falls to 0, otherwise the other way round; 42 is the SENDERNOTIFICATIONID, recorded as
		// the reference.
		assertEquals(known.startsWith("P") ? "42 " + id + "=v" + id + ",0=w" + id : "42 0=v" + id + "," + id + "=w" + id, recorded(id));
	}

	@Test
	public void spawnnotificationPublishesSubscribedValuesAndUserId() throws Exception {
		int id = nextId();
		defineAction(id);
		update("insert into HIP.USERNOTIFICATIONPARAMVALUE values (" + id + ", " + id + ", " + id + ", 'v" + id + "')");
		// the action's second parameter names a definition with no values
		update("insert into HIP.ACTIONPARAM values (" + id + ", '" + (id + 1) + "')");
		BlockingQueue<String> words = listen(WORDS);
		Callable<Number> connections = () -> BrokerRegistry.getInstance().findFirst().getTransportConnectors().get(0).getConnections().size();
		long before = connections.call().longValue();
		new MessageActions().spawnnotification(id, id);
		String token = "\"SENDERNOTIFICATIONID\":" + id;
		// Definition <id> carries its value and user u<id>, while definition <id>+1 has no
		// definition row, so its USERID is null. The two are compared as a set because they may
		// arrive in either order.
		assertEquals(new HashSet<>(Arrays.asList(JSONObject.parse("{\"SENDERNOTIFICATIONID\":" + id + ",\"P" + id + "\":\"v" + id + "\",\"USERID\":\"u" + id + "\"}"),
				JSONObject.parse("{\"SENDERNOTIFICATIONID\":" + id + ",\"USERID\":null}"))),
				new HashSet<>(Arrays.asList(JSONObject.parse(next(words, token)), JSONObject.parse(next(words, token)))));
		// each connection that spawnnotification opens is closed again
		awaitAtMost(connections, before);
	}

	@Test
	public void actionOfDefinitionOneSpawnsNotificationBack() throws Exception {
		int id = nextId();
		defineAction(id);
		BlockingQueue<String> words = listen(WORDS);
		try {
			// Links definition 1 to action <id>, whose parameter names definition <id> of user
			// u<id>.
			update("insert into HIP.SENDERNOTIFICATIONACTION values (1, " + id + ")");
			publish(WORDS, jmsSess.createTextMessage("{\"P" + id + "\":\"v" + id + "\"}"));
			// The spawned message is found by its user u<id> and must carry the value published
			// for P<id>.
			assertEquals("v" + id, JSONObject.parse(next(words, "u" + id)).get("P" + id));
		} finally {
			// each spawned notification is recorded under definition 1 and spawns again
			update("delete from HIP.SENDERNOTIFICATIONACTION where SENDERNOTIFICATIONDEFINATIONID = 1");
		}
	}

	@Test
	public void routerPassesOnlyJsonToPickupTopic() throws Exception {
		// Each stage is tested on its own by publishing straight onto its input topic and
		// listening on the next one.
		assertPassesOnlyJson("jms/routeTopic", listen("jms/pickupListTopic"), nextId());
	}

	@Test
	public void pickupPassesOnlyJsonToDistributorTopic() throws Exception {
		assertPassesOnlyJson("jms/pickupListTopic", listen("jms/distributorTopic"), nextId());
	}

	@Test
	public void distributorPassesOnlyJsonToFrontend() throws Exception {
		// The distributor's output here is the HTTP request that the start() listener captures.
		assertPassesOnlyJson("jms/distributorTopic", frontend, nextId());
	}

	@Test
	public void distributorMainSendsSampleToFrontend() throws Exception {
		DistributorMDB.main(new String[0]);
		assertEquals("Hi Alex ---{'GEOLOCATION':'711111','PRODUCTNAME':'orange','QUANTITY':'20','USERID':'22222'}", next(frontend, "Hi Alex"));
	}

	/** Sends a bytes message and text that is not JSON, then JSON with a null value: only the JSON comes out, first. */
	private static void assertPassesOnlyJson(String topic, BlockingQueue<String> out, int id) throws Exception {
		// All three messages hold v<id> and are sent in this order, so if a bean passed on the
		// bytes or the plain text, next() would return that first and the comparison would fail.
		BytesMessage bytes = jmsSess.createBytesMessage();
		bytes.writeBytes(("bytes v" + id).getBytes("UTF-8"));
		publish(topic, bytes);
		publish(topic, jmsSess.createTextMessage("not JSON v" + id));
		String json = "{\"P" + id + "\":\"v" + id + "\",\"Q" + id + "\":null}";
		publish(topic, jmsSess.createTextMessage(json));
		assertEquals(JSONObject.parse(json), JSONObject.parse(next(out, "v" + id)));
	}

	/** Definition id, of user u<id>, subscribes to parameter P<id>; action id's parameter names that definition. */
	private static void defineAction(int id) throws SQLException {
		update("insert into HIP.USERNOTIFICATIONPARAMS values (" + id + ", 'P" + id + "')");
		update("insert into HIP.SENDERNOTIFICATIONDEFINATION values (" + id + ", 'u" + id + "')");
		update("insert into HIP.USERNOTIFICATIONPARAMS_X_SENDERNOTIFICATIONDEFINATION values (" + id + ", " + id + ")");
		// The id is padded with a space on each side, so the action parameter text must be trimmed
		// before it can name definition <id>.
		update("insert into HIP.ACTIONPARAM values (" + id + ", ' " + id + " ')");
	}

	/** The notification recorded with value v<id>: its REFNOTIFICATIONID, then each parameter id=value by value. */
	private static String recorded(int id) throws SQLException {
		// The subquery finds the notification by its value v<id> and errors if more than one row
		// holds it; ordering string_agg by value keeps the result string stable.
		ResultSet row = db.createStatement().executeQuery("select SN.REFNOTIFICATIONID, string_agg(V.USERNOTIFICATIONPARAMS || '=' || V.VALUE, ',' order by V.VALUE)"
				+ " from HIP.SENDNOTIFICATIONS SN join HIP.USERNOTIFICATIONPARAMVALUE V on V.SENDNOTIFICATIONID = SN.SENDNOTIFICATIONID"
				+ " where SN.SENDNOTIFICATIONID = (select SENDNOTIFICATIONID from HIP.USERNOTIFICATIONPARAMVALUE where VALUE = 'v" + id + "')"
				+ " group by SN.SENDNOTIFICATIONID, SN.REFNOTIFICATIONID");
		// With no row this returns not recorded, so the caller's assertEquals fails with a
		// readable message; a null REFNOTIFICATIONID prints as null.
		return row.next() ? row.getString(1) + " " + row.getString(2) : "not recorded";
	}

	/** Waits for count to fall to max; fails when it is still above it after 20 seconds. */
	private static void awaitAtMost(Callable<Number> count, long max) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (count.call().longValue() > max) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still " + count.call() + ", more than " + max);
			}
			Thread.sleep(100);
		}
	}

	private static int nextId() {
		// Always nine digits, 100000000 to 999999999, so one id's token cannot sit inside
		// another's, and id + 1 still fits in an int.
		return 100000000 + random.nextInt(900000000);
	}

	private static void update(String sql) throws SQLException {
		db.createStatement().executeUpdate(sql);
	}

	private static void publish(String topic, Message message) throws JMSException {
		// The string itself is used as the broker topic name, so these names must equal the topic
		// names JNDI gives the beans' destinations.
		jmsSess.createProducer(jmsSess.createTopic(topic)).send(message);
	}

	private static BlockingQueue<String> listen(String topic) throws JMSException {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Each listener gets its own session because jmsSess is also used to send. Only messages
		// published after this call are caught, which is why tests call listen() before
		// publishing.
		jmsConn.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(jmsSess.createTopic(topic)).setMessageListener(message -> {
			try {
				received.add(((TextMessage) message).getText());
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		});
		return received;
	}

	/** The first text that holds token, skipping others; fails when none came within 20 seconds. */
	private static String next(BlockingQueue<String> out, String token) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// The wait shrinks on each pass, so the 20 seconds cover all skipped texts together; once
		// it turns negative, poll returns at once.
		for (String text; (text = out.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (text.contains(token)) {
				return text;
			}
		}
		throw new AssertionError("nothing with " + token + " arrived");
	}
}
