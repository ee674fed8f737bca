/*
 * Handles text messages from the system topic whose body is a JSON object, then records them and
 * passes them on. It first writes a notification row keyed by the current time in milliseconds. It
 * then writes one parameter-value row per JSON key and looks up the action id for that
 * notification through a join. Next it calls MessageActions.spawnnotification and republishes the
 * same JSON on the route topic with a 60-second time to live. Database failures are only logged,
 * so spawning and republishing still run, with action id 0.
 */
package com.ibm.mqlight.sample;

import com.ibm.bip.actions.MessageActions;

import java.util.Iterator;
import java.util.Set;

import javax.ejb.TransactionAttribute;
import javax.jms.MessageListener;

/**
 * Listens on the system topic, records each incoming notification and its
 * parameters in the database, spawns the configured notification action and
 * republishes the message on the route topic.
 */
@javax.ejb.MessageDriven(
	    activationConfig = {
	        @javax.ejb.ActivationConfigProperty(
	            propertyName = "destinationType",
	            propertyValue = "javax.jms.Topic"
	        ),
	        @javax.ejb.ActivationConfigProperty(
                propertyName = "destination",
                propertyValue = "jms/sysListTopic"
            )
	    },
	    mappedName = "jms/as_MQLight-SysListener"
		)
public class SysListenerMDB implements MessageListener {
	private static final String MQLIGHT_SERVICE_NAME = "MQLight-routerMDB";
	String notificationMsg = "";


	// Destination of the republished message; the container injects it, together with the
	// connection factory below.
	@javax.annotation.Resource(name = "jms/routeTopic", lookup = "jms/routeTopic", type = javax.jms.Topic.class)
	javax.jms.Topic publishTopic;


	@javax.annotation.Resource(name = "jms/MQLight-routerMDB", lookup = "jms/MQLight-routerMDB", type = javax.jms.ConnectionFactory.class)
	javax.jms.ConnectionFactory mqlightCF;

    private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(SysListenerMDB.class.getName());
    private static final long instanceId = System.currentTimeMillis();

	// NOT_SUPPORTED runs onMessage outside a container transaction, so the JDBC inserts and the
	// JMS send are not rolled back with the message delivery.
	@TransactionAttribute(value=javax.ejb.TransactionAttributeType.NOT_SUPPORTED)

	public void onMessage(javax.jms.Message message) {
		System.out.println("SysListenerMDB :: 1111111111111111"); 
		javax.jms.Connection jmsConn = null;
		// Stays 0 when the database step fails or the action join returns no row, and 0 is still
		// passed to spawnnotification.
		int actionId = 0;

		try {

			if (message instanceof javax.jms.TextMessage) {


				javax.jms.TextMessage textMessage = (javax.jms.TextMessage) message;
                System.out.println("SysListenerMDB:::Incoming message::::"+textMessage.getText());

                // Text that is not valid JSON throws here and goes straight to the outer catch, so
                // nothing is stored or republished.
                com.ibm.json.java.JSONObject inputData = com.ibm.json.java.JSONObject.parse(textMessage.getText());
                System.out.println("SysListenerMDB :: 22222222222");



                //querying DB to get notification actions
                //the returned action will be used by MessageActions
                String strkey="";
                String strvalue="";
                String strQuery="";
                java.util.Date dt = new java.util.Date();
                java.security.SecureRandom prng= java.security.SecureRandom.getInstance("SHA1PRNG");
                // Starting value for USERNOTIFICATIONPARAMVALUEID; it is incremented before each
                // parameter insert, so a start of 500 gives ids 501, 502 and so on within one
                // message.
                int randomSeqID= java.lang.Math.abs(prng.nextInt());
                System.out.println("SysListenerMDB::Random number: "+randomSeqID);
                // The millisecond timestamp is the key that ties together the notification row,
                // its parameter-value rows and the action lookup.
                long UserNotificationID=dt.getTime();
                System.out.println("SysListenerMDB::User Notification ID::" +UserNotificationID);
                java.sql.Connection dbconn = null;
                java.sql.Statement stmt=null;
                java.sql.ResultSet rset=null;

                  

                try {
	            	Class.forName("com.ibm.db2.jcc.DB2Driver");
	            	// The response holds the database user and password separated by "<>"
	            	java.net.URL url = new java.net.URL(System.getProperty("hip.credentials.url", "https://config-host.example/NewFile.jsp"));
	            	java.net.URLConnection urlCon = url.openConnection();
	            	java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(urlCon.getInputStream()));
	            	String inputLine;
	            	String line="";
	            	while ((inputLine = in.readLine()) != null){
	            	line=line+inputLine;
	            	}
	            	 in.close();

	            	 // The first part is used as the user and the second as the password; a
	            	 // response without "<>" makes uidpwd[1] throw, which the catch below logs.
	            	 String[] uidpwd = line.split("<>");
	            	 dbconn = java.sql.DriverManager.getConnection(System.getProperty("hip.db.url", "jdbc:db2://203.0.113.10:50000/DBNAME_PLACEHOLDER"),uidpwd[0],uidpwd[1]);
	            	  	             
	             	stmt=dbconn.createStatement();
	             		             
                    long notificationRefID=0;
                    if(inputData.get("SENDERNOTIFICATIONID") !=null) {
                    	// The cast requires the parsed value to be a Long; any other type throws
                    	// ClassCastException into the catch below, before the notification row is
                    	// inserted.
                    	notificationRefID=((Long) inputData.get("SENDERNOTIFICATIONID")).longValue();
                    }

                    System.out.println("SysListenerMDB::notificationRefID::" +notificationRefID);

                    // A nonzero sender id is stored as REFNOTIFICATIONID; a missing or zero id
                    // leaves that column out of the insert.
                    if(notificationRefID !=0){
                    	strQuery="Insert into HIP.SENDNOTIFICATIONS(SENDNOTIFICATIONID,SENDERNOTIFICATIONDEFINATIONID,NOTIFICATIONSETID,REFNOTIFICATIONID) VALUES("+UserNotificationID+",1,1,"+notificationRefID+")";
                    }else{
                    	strQuery="Insert into HIP.SENDNOTIFICATIONS(SENDNOTIFICATIONID,SENDERNOTIFICATIONDEFINATIONID,NOTIFICATIONSETID) VALUES("+UserNotificationID+",1,1)";

                    }

                    System.out.println("SysListenerMDB::"+strQuery);

                    stmt.execute(strQuery);

                    // Every JSON key is visited, but SENDERNOTIFICATIONID is skipped because it
                    // was already stored as the reference id.
                    Set keyset= inputData.keySet();
                    Iterator itr=keyset.iterator();
                    long userNotParamId=0;

                    while(itr.hasNext()){
                            strkey=itr.next().toString();
                            // A JSON null value becomes the string "null" and is stored as such.
                            strvalue=String.valueOf(inputData.get(strkey));
                            System.out.println("SysListenerMDB::" + strkey+":"+strvalue);
                            if(!strkey.equals("SENDERNOTIFICATIONID")){

                            	strQuery="Select USERNOTIFICATIONPARAMS from HIP.USERNOTIFICATIONPARAMS where USERPARAM=?";
                            	System.out.println("SysListenerMDB::"+strQuery);
                            	java.sql.PreparedStatement paramStmt=dbconn.prepareStatement(strQuery);
                            	paramStmt.setString(1, strkey);
                            	rset=paramStmt.executeQuery();

                            	// If no parameter definition matches the key, the id is reset to
                            	// 0, so a row never inherits the previous key's id.
                            	if(rset.next()) {
                            		userNotParamId=rset.getLong(1);
                            	} else {
                            		userNotParamId=0;
                            	}
                            	paramStmt.close();
                            randomSeqID=randomSeqID+1;
                            System.out.println("SysListenerMDB::Inside the paramvalue insert "+userNotParamId);
                            String strQuery1="Insert into HIP.USERNOTIFICATIONPARAMVALUE(SENDNOTIFICATIONID,USERNOTIFICATIONPARAMVALUEID,USERNOTIFICATIONPARAMS,VALUE)VALUES(?,?,?,?)";
                            System.out.println("SysListenerMDB::"+strQuery1);
                            java.sql.PreparedStatement valueStmt=dbconn.prepareStatement(strQuery1);
                            valueStmt.setLong(1, UserNotificationID);
                            valueStmt.setInt(2, randomSeqID);
                            valueStmt.setLong(3, userNotParamId);
                            valueStmt.setString(4, strvalue);
                            valueStmt.execute();
                            valueStmt.close();
                         
                            }

                    }


                    

                           // The join goes through the definition id 1 written above; only the
                           // first ACTIONID returned is used.
                           String strQuery2="SELECT SNA.ACTIONID FROM HIP.SENDERNOTIFICATIONACTION SNA, HIP.SENDNOTIFICATIONS SN  WHERE SNA.SENDERNOTIFICATIONDEFINATIONID = SN.SENDERNOTIFICATIONDEFINATIONID AND SN.SENDNOTIFICATIONID = "+UserNotificationID;
                            System.out.println("SysListenerMDB::strQuery2:: "+strQuery2);
                            rset=stmt.executeQuery(strQuery2);

                            if(rset.next()) {
                            	  actionId=rset.getInt(1);
                            }
                    
                            System.out.println("SysListenerMDB:::ActionID: "+actionId); 
                } catch(Exception e){                
                    System.out.println("SysListenerMDB::::Error: 1 *****"+e.getMessage());
                } finally {
                    try {
                        // Closing the connection also releases the statements and result sets
                        // opened on it.
                        if(dbconn != null) dbconn.close();
                    } catch (Exception ignored) {
                        // ignored
                    }
                }



                // Runs after the database block whether or not that block succeeded.
                MessageActions msgActions=new MessageActions();
           
                msgActions.spawnnotification(actionId,UserNotificationID);
        
				System.out.println("SysListenerMDB :: 3333333333333333333333");

				// Create a JMS connection to the service
        		jmsConn = mqlightCF.createConnection();
        		// A non-transacted session with AUTO_ACKNOWLEDGE, so the send takes effect at
        		// once.
        		javax.jms.Session jmsSess = jmsConn.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
    			System.out.println("SysListenerMDB :: 4444444444444444444444");

    	        // Create a Producer for the Text Message
    	        javax.jms.MessageProducer producer = jmsSess.createProducer(publishTopic);

    	        // Set a message time to live of 60 seconds
    	        producer.setTimeToLive(60000);
    	        System.out.println("SysListenerMDB :: 555555555555555");

    	        // Create a JMS Text Message
    	        javax.jms.TextMessage textMessage1 = jmsSess.createTextMessage(inputData.serialize());

    	        // Send the Text Message
    	        System.out.println("SysListenerMDB :: Sending message "+textMessage1.getText());
    	        producer.send(textMessage1);

    	        // Close the producer and the session; the connection is closed below
    	        producer.close();
    	        jmsSess.close();
				System.out.println("SysListenerMDB :: 666666666666666666666666"); 
			} else {
				// Non-text messages throw here, but the outer catch absorbs the exception, so
				// onMessage still returns normally.
				throw new RuntimeException("Invalid message type: "+message.getJMSType());
			}
		} catch(Exception e) {
			// Every failure in the method is printed and swallowed rather than rethrown to the
			// container.
			System.out.println("SysListenerMDB :: 777777777777777"+e.getMessage()); 

		} finally {
			try {
				// Closing the connection also closes its session and producer when an earlier step
				// failed before their own close calls.
				if(jmsConn != null) jmsConn.close();
			} catch (Exception ignored) {
				// ignored
			}
			System.out.println("SysListenerMDB :: 88888888888888"); 
		}
	}


}
