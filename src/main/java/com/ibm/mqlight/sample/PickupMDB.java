/*
 * Consumes JSON text messages from the pickup-list topic, logs each field, and republishes the
 * re-serialized object on the topic held in publishTopic through the connection factory in
 * mqlightCF. Both fields are filled by container injection before onMessage runs; if either is
 * null, the resulting exception is caught and logged like any other failure. Each message gets its
 * own connection, session and producer, opened only after parsing succeeds and released before
 * onMessage returns. Messages that are not text or not valid JSON are logged at SEVERE and dropped
 * rather than rethrown.
 */
package com.ibm.mqlight.sample;

import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.Set;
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
 * Pickup Message-Driven Bean implementation class for Enterprise Bean: PickupMDB
 */

@MessageDriven(
				activationConfig = {
						@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic"),
						@ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/pickupListTopic") },

mappedName="jms/as_MQLight-PickupMDB")

public class PickupMDB implements MessageListener {
	// Name of the MQ Light service that will point to our MQ Light server
	private static final String MQLIGHT_SERVICE_NAME = "MQLight-DistributorMDB";
    // Define the topic that we will publish on
    @Resource(name="jms/distributorTopic", lookup="jms/distributorTopic", type=Topic.class)
    Topic publishTopic;
    // Define a reference to the MQ Light connection factory.
    @Resource(name="jms/MQLight-DistributorMDB", lookup="jms/MQLight-DistributorMDB", type=ConnectionFactory.class)
    ConnectionFactory mqlightCF;
    
    // Shared by all instances; records processing failures and connection-close failures at
    // SEVERE.
    private static final Logger logger = Logger.getLogger(PickupMDB.class.getName());
    private static final long instanceId = System.currentTimeMillis();
    
    /**
     * Default constructor.
     */
    public PickupMDB() {
    }

    /**
     * @see MessageListener#onMessage(Message)
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void onMessage(Message message) {
    	System.out.println("PickupMDB :: 11111111111111");
        // Declared before the try so the finally block can close it even when sending fails
        // partway.
        Connection jmsConn = null;

        try {


                // Anything other than a TextMessage reaches the else branch, whose exception is
                // caught below, so it is logged and nothing is republished.
                if (message instanceof TextMessage) {

                        // It's a text message. Print it out.
                        TextMessage textMessage = (TextMessage) message;
                        System.out.println("PickupMDB:::::::::::Received message"+textMessage.getText());
                        // Invalid JSON fails here and jumps to the catch block before any JMS
                        // connection is opened.
                        JSONObject inputData = JSONObject.parse(textMessage.getText());
                        System.out.println("PickupMDB :: 2222222222222");
						Set keyset = inputData.keySet();
						Iterator itr = keyset.iterator();
						String strkey = "";
						String strvalue = "";
						// Logs each top-level field in the key set's iteration order; a null value
						// prints as "null" instead of throwing.
						while (itr.hasNext()) {
							strkey = itr.next().toString();
							strvalue = String.valueOf(inputData.get(strkey));
							System.out.println("****PickupMDB**********"+strkey+":"+strvalue);
						}
						System.out.println("PickupMDB :: 3333333333333333");
                        // The message was parsed as JSON above, so only valid JSON is sent on.

                        // Open the JMS connection
                        jmsConn = mqlightCF.createConnection();

                        // Open the JMS session and create a producer for the distributor topic
                        Session jmsSess = jmsConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                        MessageProducer producer = jmsSess.createProducer(publishTopic);
                        // JMS time to live is in milliseconds: 60 * 1000 = 60000, so a republished
                        // message that is not delivered within one minute may expire.
                        producer.setTimeToLive(60 * 1000);

                        // Re-publish the message.
                        TextMessage textMessage1 = jmsSess.createTextMessage(inputData.serialize());
                        System.out.println("PickupMDB::::Sending message "+textMessage1.getText());
                        producer.send(textMessage1);
						System.out.println("PickupMDB :: 4444444444444444");
                        // Producer and then session are closed here on success; if send throws,
                        // these lines are skipped, and closing the connection in the finally block
                        // also closes its session and producer.
                        producer.close();
                        jmsSess.close();
                } else {
                        throw new RuntimeException("Invalid message type: " + message.getJMSType());
                }

        } catch (final Exception e) {
			// Logged and swallowed, so the container sees a normal return and does not get the
			// exception.
			System.out.println("PickupMDB :: 555555555555555555"+e.getMessage());
			logger.log(Level.SEVERE,"Exception processing message received from MQ Light", e);

        } finally {
                try {
                        // The connection is closed once per message whatever the outcome; a
                        // failure while closing is logged on its own and does not replace the
                        // earlier exception.
                        if (jmsConn != null) {
                                jmsConn.close();
                        }
                } catch (final Exception e) {
                        logger.log(Level.SEVERE,"JMSException closing connection to MQ Light", e);
                }
		System.out.println("PickupMDB :: 6666666666666666666");
            
    }
    }
}
