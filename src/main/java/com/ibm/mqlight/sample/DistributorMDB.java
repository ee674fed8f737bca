/*
 * Receives JSON text messages from the distributor topic, logs each field, and forwards the whole
 * object to an HTTP front end as a URL-encoded query parameter. onMessage parses the text,
 * re-serializes it, encodes it and issues a GET through HttpURLConnection. Any failure, including
 * a message that is not text, is logged and swallowed, so the listener returns normally. main and
 * sendMessage send an arbitrary string over the same HTTP path without a JMS container, and the
 * front-end address comes from the hip.frontend.url system property, with a built-in default.
 */
package com.ibm.mqlight.sample;

import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * Distributor Message-Driven Bean implementation class for Enterprise Bean: DistributorMDB
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic"),
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/distributorTopic") },
 mappedName="jms/as_MQLight-DistributorMDB")

public class DistributorMDB implements MessageListener {

    // Shared by all instances and used only for SEVERE failures; progress tracing goes to standard
    // out instead.
    private static final Logger logger = Logger.getLogger(DistributorMDB.class.getName());
    private static final long instanceId = System.currentTimeMillis();

    /**
     * Default constructor.
     */
    public DistributorMDB() {
    }

    /**
     * @see MessageListener#onMessage(Message)
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void onMessage(Message message) {
    	System.out.println("DistributorMDB :: 1111111111111111");
    	// Declared before the try so the finally block can see it and close it when it is
    	// non-null.
    	Connection jmsConn = null;

        try {


            // Only TextMessage payloads are handled; any other type reaches the else branch, whose
            // exception is caught below, so the message is logged and dropped.
            if (message instanceof TextMessage) {

                    // It's a text message. Print it out.
                    final TextMessage textMessage = (TextMessage) message;
                    System.out.println("DistributorMDB::::Received message"+textMessage.getText());
                    // A payload that is not valid JSON fails here and jumps to the catch block, so
                    // nothing is sent to the front end.
                    JSONObject inputData = JSONObject.parse(textMessage.getText());
                    System.out.println("DistributorMDB :: 2222222222222");
					Set keyset = inputData.keySet();
					Iterator itr = keyset.iterator();
					String strkey = "";
					String strvalue = "";
					// Logs each top-level field in the key set's iteration order; String.valueOf
					// turns a null value into the text "null" instead of throwing.
					while (itr.hasNext()) {
						strkey = itr.next().toString();
						strvalue = String.valueOf(inputData.get(strkey));
						System.out.println("****DistributorMDB**********"+strkey+":"+strvalue);
					}
					
					System.out.println("DistributorMDB :: 3333333333333333");
					
					// Re-serializing the parsed object means the front end receives the JSON as
					// produced by the parser rather than the raw message text.
					String message1 = inputData.serialize();
		            // UTF-8 encoding lets the JSON travel as a single query value; for example
		            // {"A":"1"} becomes %7B%22A%22%3A%221%22%7D.
		            String message2 = URLEncoder.encode(message1, "UTF-8");
		            System.out.println("DistributorMDB:::sending msg::"+message2);
		            // The hip.frontend.url system property overrides the default address; the
		            // encoded JSON is carried in the text1 parameter of a GET request.
		            String myurl = System.getProperty("hip.frontend.url", "http://frontend.example/StartupFrontend.jsp") + "?text1="+message2;
                    URL url = new URL(myurl);
                    System.out.println("DistributorMDB::::connecting Alex's url");
                    HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
                    // getInputStream is what sends the request and waits for the response, and an
                    // HTTP error status surfaces here as an IOException handled by the catch
                    // block; the body is never read, only the stream closed.
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                    in.close();
            } else {
                    throw new RuntimeException("Invalid message type: " + message.getJMSType());
            }

        } catch (final Exception e) {
            // The exception is logged and not rethrown, so the container sees onMessage return
            // normally.
            logger.log(Level.SEVERE, "Exception processing message received from MQ Light", e);
            System.out.println("DistributorMDB :: 44444444444444"+e.getMessage());
        } finally {
            try {
                    if (jmsConn != null) {
                            jmsConn.close();
                    }
            } catch (final Exception e) {
                    logger.log(Level.SEVERE, "JMSException closing connection to MQ Light", e);
            }
            System.out.println("DistributorMDB :: 5555555555555");
    }
    
    }
    
    // Exercises the HTTP path directly from the command line, with no JMS container or topic
    // involved.
    public static void main (String[] args)
    {
    	DistributorMDB distMDB = new DistributorMDB();
    	String msg="{'GEOLOCATION':'711111','PRODUCTNAME':'orange','QUANTITY':'20','USERID':'22222'}";
    	distMDB.sendMessage("Hi Alex ---" + msg);
    }
    // Sends an arbitrary string, without parsing it, to the same front-end address that onMessage
    // uses; failures are printed to standard error rather than logged.
    public void sendMessage(String message) {
        try {
            // encode the message for use as a query parameter
            String message2 = URLEncoder.encode(message, "UTF-8");
            System.out.println("message:::"+message2);
            String myurl = System.getProperty("hip.frontend.url", "http://frontend.example/StartupFrontend.jsp") + "?text1="+message2;
            URL url = new URL(myurl);
            System.out.println("connecting Alex's url");
            HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
