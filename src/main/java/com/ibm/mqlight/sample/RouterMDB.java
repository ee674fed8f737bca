package com.ibm.mqlight.sample;

import com.ibm.json.java.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * RouterMDB Message-Driven Bean implementation class for Enterprise Bean: RouterMDB
 */
@MessageDriven(
				activationConfig = {
						@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic"),
						@ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/routeTopic") },

mappedName="jms/as_MQLight-RouterMDB")


public class RouterMDB implements MessageListener {
	// Name of the MQ Light service that will point to our MQ Light server
	private static final String MQLIGHT_SERVICE_NAME = "MQLight-pickupListener";
    // Define the topic that we will publish on
    @Resource(name="jms/pickupListTopic", lookup="jms/pickupListTopic", type=Topic.class)
    Topic publishTopic;
    // Define a reference to the MQ Light connection factory.
    @Resource(name="jms/MQLight-pickupListener", lookup="jms/MQLight-pickupListener", type=ConnectionFactory.class)
    ConnectionFactory mqlightCF;
	
	
	// Consumes JSON from the route topic and republishes it to the pickup topic through the
	// injected connection factory.
	private static final Logger logger = Logger.getLogger(RouterMDB.class.getName());
    private static final long instanceId = System.currentTimeMillis();
    
    /**
     * Default constructor.
     */
    public RouterMDB() {
    }

    /**
     * @see MessageListener#onMessage(Message)
     */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
   
	public void onMessage(Message message) {
		// Exceptions never leave onMessage; they are printed and logged, and the connection is
		// closed in finally.
		System.out.println("RouterMDB :: 1111111111111111");
		// The RouterMDB needs to re-publish the JSON contents we receive from
		// the MQ Light server
		Connection jmsConn = null;

		try {

			if (message instanceof TextMessage) {

				// It's a text message.
				TextMessage textMessage = (TextMessage) message;

				// Parsing happens first, so text that is not a JSON object fails before any
				// connection is opened.
				JSONObject inputData = JSONObject.parse(textMessage.getText());
				System.out.println("RouterMDB :: 2222222222222222");
				// Open the JMS connection
				jmsConn = mqlightCF.createConnection();

				// Open the JMS session and create a producer for the pickup
				// topic
				Session jmsSess = jmsConn.createSession(false,
						Session.AUTO_ACKNOWLEDGE);
				System.out.println("RouterMDB :: 4444444444444444444444");	
				MessageProducer producer = jmsSess.createProducer(publishTopic);
				// 60 * 1000 ms gives one minute before an unconsumed copy on the pickup topic
				// expires.
				producer.setTimeToLive(60 * 1000);

				// Re-publish the message.
				TextMessage textMessage1 = jmsSess.createTextMessage(inputData
						.serialize());
				System.out.println("RouterMDB :: 555555555555555");
				// The text is re-serialized from the parsed object, so its formatting can differ
				// from the received text.
				System.out.println("RouterMDB::Sending message "+textMessage1.getText());
				producer.send(textMessage1);

				// And close the producer.
				producer.close();

				// Close the JMS resources.
				jmsSess.close();
				System.out.println("RouterMDB :: 666666666666666666666666");	
			} else {
				// Thrown only to reach the catch below, which logs it.
				throw new RuntimeException("Invalid message type: "
						+ message.getJMSType());
			}
		} catch (final Exception e) {
			System.out.println("RouterMDB :: 777777777777777777777"+e.getMessage());
			logger.log(Level.SEVERE,
					"Exception processing message received from MQ Light", e);
		} finally {
			try {
				if (jmsConn != null) {
					// Closing the connection also closes its session and producer, so these are
					// released even when the send fails.
					jmsConn.close();
				}
			} catch (final Exception e) {
				logger.log(Level.SEVERE,
						"JMSException closing connection to MQ Light", e);
			}
		System.out.println("RouterMDB :: 8888888888888888888888");
		}
	}
}
