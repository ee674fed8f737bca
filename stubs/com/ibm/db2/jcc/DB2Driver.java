/*
 * Stand-in for IBM's DB2 JDBC driver: PostgreSQL stands in for the DB2 server.
 * Loaded, it registers itself and hands jdbc:db2://host:port/db on to the
 * PostgreSQL driver as jdbc:postgresql://host:port/db.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DB2Driver extends org.postgresql.Driver {

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith("jdbc:db2:");
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? super.connect("jdbc:postgresql:" + url.substring("jdbc:db2:".length()), info) : null;
	}
}
