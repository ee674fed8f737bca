package com.ibm.bip.actions;

import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Resource;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.InitialContext;

public class MessageActions {
	/**
	 * Reads notification parameters from DB2 and publishes one JSON message per action parameter
	 * row to a JMS topic.
	 */
	private static final String MQLIGHT_SERVICE_NAME = "MQLight-SysListener";

	// Define the topic that we will publish on
	@Resource(name = "jms/sysListTopic", lookup = "jms/sysListTopic", type = Topic.class)
	Topic publishTopic;

	/**
	 * Publishes one message for each ACTIONPARAM row of ActionID. Any exception ends the remaining
	 * rows and is only printed, and only the database connection is closed in finally.
	 */
	public void spawnnotification(long ActionID, long SenderNotificationID) {

		Connection dbconn = null; // database
		javax.jms.Connection jmsConn = null;

		Statement stmt = null; // db2 statement
		Statement stmt1 = null; // db2 statement
		ResultSet rset = null; // db2 resultset
		ResultSet rset1 = null; // db2 resultset

		String userParam = null;
		String userParamValue = null;
		String userID = null;

		try {

			String actionParamName = null;

			System.out.println(" spawnnotification****** 1 ****** ");

			// db2 driver loading
			Class.forName("com.ibm.db2.jcc.DB2Driver");

			System.out.println(" spawnnotification****** 2 ****** ");

			// read the database user id and password, separated by "<>"
			URL url = new URL(System.getProperty("hip.credentials.url", "https://credentials-host.example/NewFile.jsp"));
			URLConnection urlCon = url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlCon.getInputStream()));

			String inputLine;
			String line = "";
			while ((inputLine = in.readLine()) != null) {
				// Lines are joined with no separator, so any line breaks in the response are
				// dropped before the split.
				line = line + inputLine;
			}

			in.close();

			// Part 0 is the user id and part 1 the password. If "<>" is missing, uidpwd[1] throws
			// ArrayIndexOutOfBoundsException, which the outer catch prints.
			String[] uidpwd = line.split("<>");

			// db2 connecting
			dbconn = DriverManager.getConnection(
					System.getProperty("hip.db.url", "jdbc:db2://203.0.113.10:50000/DATABASE_NAME"), uidpwd[0],
					uidpwd[1]);

			System.out.println(" spawnnotification****** 3 ****** ");

			stmt = dbconn.createStatement();

			// A second statement keeps rset open, because re-executing a statement closes its
			// current ResultSet.
			stmt1 = dbconn.createStatement();

			System.out.println("spawnnotification ****** 4 ****** ");

			String query = "Select ACTIONPARAMNAME from HIP.ACTIONPARAM where ACTIONID="
					+ ActionID;

			rset = stmt.executeQuery(query);

			System.out.println(" spawnnotification****** 5 ****** ");

			while (rset.next()) {
				actionParamName = rset.getString(1).trim();

				// The parameter name must be a whole number after trimming. Otherwise
				// NumberFormatException stops all remaining rows.
				long actionParamNameID = Long.parseLong(actionParamName);

				System.out
						.println("spawnnotification:::actionparamname: "
								+ actionParamName + "::actionParamNameID:"
								+ actionParamNameID);

				String myquery = "Select UNP.userparam, UNPV.value,SND.UserID "
						+ "from HIP.UserNotificationParams UNP,HIP.UserNotificationParamValue UNPV, HIP.SenderNotificationDefination SND, HIP.USERNOTIFICATIONPARAMS_X_SENDERNOTIFICATIONDEFINATION UNPXSND "
						+ "where SND.SENDERNOTIFICATIONDEFINATIONID = UNPXSND.SENDERNOTIFICATIONDEFINATIONID  "
						+ "AND UNP.USERNOTIFICATIONPARAMS =UNPV.USERNOTIFICATIONPARAMS  AND UNPXSND.USERNOTIFICATIONPARAMS =UNP.USERNOTIFICATIONPARAMS  AND UNPV.SENDNOTIFICATIONID = "
						+ SenderNotificationID
						+ " AND SND.SENDERNOTIFICATIONDEFINATIONID = "
						+ actionParamNameID;

				System.out
						.println("spawnnotification in loop::: query::: "
								+ myquery);

				// Each execution on stmt1 closes the rset1 from the previous outer row.
				rset1 = stmt1.executeQuery(myquery);

				System.out.println(" spawnnotification****** 6 ****** ");

				JSONObject jsonPayload = new JSONObject();
				jsonPayload.put("SENDERNOTIFICATIONID", SenderNotificationID);
				// Reset per row, so a definition with no matching rows sends a null USERID instead
				// of the previous row's user.
				userID = null;
				while (rset1.next()) {
					System.out
							.println("spawnnotification::Inside 2nd resultset**");
					userParam = rset1.getString(1).trim();
					userParamValue = rset1.getString(2).trim();
					// If several rows match, the last row's user id wins, and a repeated userparam
					// keeps its last value.
					userID = rset1.getString(3).trim();

					System.out.println("spawnnotification::USERPARAM::"
							+ userParam);
					System.out.println("spawnnotification:::USERVALUE::"
							+ userParamValue);

					// Parameter names become JSON keys, so one named SENDERNOTIFICATIONID would
					// overwrite the value set above.
					jsonPayload.put(userParam, userParamValue);
				}
				jsonPayload.put("USERID", userID);

				// Send the message payload to the topic with a time-to-live
				// of one minute.
				// obtain initial context
				System.out.println(" spawnnotification****** 8 ****** ");

				InitialContext ctx = new InitialContext();
				ConnectionFactory mqlightCF = (ConnectionFactory) ctx
						.lookup("jms/" + this.MQLIGHT_SERVICE_NAME);

				// initiate connection
				jmsConn = mqlightCF.createConnection();
				System.out.println(" spawnnotification***  " + jmsConn);
				Session jmsSess = jmsConn.createSession(false,
						Session.AUTO_ACKNOWLEDGE);
				Destination publishDest = jmsSess
						.createTopic("mqlight/sysListener/words");

				System.out.println(" spawnnotification****** 9 ****** ");

				TextMessage textMessage = jmsSess
						.createTextMessage(jsonPayload.serialize());

				MessageProducer producer = jmsSess
						.createProducer(publishDest);
				// 60 * 1000 ms gives one minute, after which an undelivered message expires.
				producer.setTimeToLive(60 * 1000);

				System.out.println(" spawnnotification****** 10 ****** ");
				producer.send(textMessage);

				System.out.println(" spawnnotification****** 11 ****** ");

				// And close the producer.
				producer.close();

				// Close the JMS resources.
				jmsSess.close();
				jmsConn.close();

				System.out.println(" spawnnotification****** 12 ****** ");
			}
		} catch (Exception e) {
			System.out.println("spawnnotification::::Error: 1 *****"+ e.getMessage());
		} finally {
			try {
				if (dbconn != null) {
					dbconn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
