/*
 * Builds the JPA module for an embedded Derby database whose name comes from setDbName.
 */
package com.zennofen.database;

import com.google.inject.persist.jpa.JpaPersistModule;

import java.util.Properties;

/**
 * Embedded Derby database in the directory given as its name, created on first use.
 */
public class DerbyDatabase implements Database {

	static final String PERSISTENCE_UNIT = "zennofen";

	private String dbName = null;

	@Override
	public void setDbName(String dbName) {
		// This must be set before getJpaPersistModule is called, or the URL holds the text null.
		this.dbName = dbName;
	}

	@Override
	public JpaPersistModule getJpaPersistModule() {
		Properties properties = new Properties();
		properties.put("javax.persistence.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		// create=true makes Derby create the database when it does not exist yet.
		properties.put("javax.persistence.jdbc.url", "jdbc:derby:" + dbName + ";create=true");
		return new JpaPersistModule(PERSISTENCE_UNIT).properties(properties);
	}
}
