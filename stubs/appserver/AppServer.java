/*
 * Stand-in for the application server (Liberty) and the MQ Light service that host
 * the four message-driven beans, and for the servers the beans call over HTTP.
 * It starts an embedded ActiveMQ broker on localhost:61616, creates each bean,
 * sets its @Resource fields from JNDI (jndi.properties) by their lookup names and
 * subscribes it to the topic of its "destination" activation property; and it
 * serves NewFile.jsp (the config hosts' "user<>password" of the database) and
 * StartupFrontend.jsp (the frontend: prints each text1 that reaches it) on
 * localhost:8080. It runs until stopped.
 */
package appserver;

import com.ibm.mqlight.sample.DistributorMDB;
import com.ibm.mqlight.sample.PickupMDB;
import com.ibm.mqlight.sample.RouterMDB;
import com.ibm.mqlight.sample.SysListenerMDB;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerService;

public class AppServer {

	private static final Class<?>[] BEANS = { SysListenerMDB.class, RouterMDB.class, PickupMDB.class, DistributorMDB.class };

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:61616");
		broker.start();

		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		http.createContext("/NewFile.jsp", exchange -> answer(exchange,
				System.getProperty("hip.db.user", "hip") + "<>" + System.getProperty("hip.db.password", "hip")));
		http.createContext("/StartupFrontend.jsp", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			System.out.println(URLDecoder.decode(query.substring(query.indexOf("text1=") + "text1=".length()), "UTF-8"));
			answer(exchange, "");
		});
		http.start();

		InitialContext ctx = new InitialContext();
		Connection jmsConn = ((ConnectionFactory) ctx.lookup("jms/MQLight-SysListener")).createConnection();
		for (Class<?> beanClass : BEANS) {
			MessageListener bean = (MessageListener) beanClass.newInstance();
			for (Field field : beanClass.getDeclaredFields()) {
				Resource resource = field.getAnnotation(Resource.class);
				if (resource != null) {
					field.setAccessible(true);
					field.set(bean, ctx.lookup(resource.lookup()));
				}
			}
			// Only destination is read here, unlike a Java EE container, which also applies the
			// other activation properties such as acknowledgeMode.
			for (ActivationConfigProperty property : beanClass.getAnnotation(MessageDriven.class).activationConfig()) {
				if (property.propertyName().equals("destination")) {
					Topic topic = (Topic) ctx.lookup(property.propertyValue());
					jmsConn.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(topic).setMessageListener(bean);
					System.out.println(beanClass.getSimpleName() + " listens on " + property.propertyValue() + " (topic " + topic.getTopicName() + ")");
				}
			}
		}
		jmsConn.start();
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
