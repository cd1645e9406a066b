package com.zennofen.database;

import com.google.inject.persist.jpa.JpaPersistModule;

/**
 * A database the application keeps its data in, handed to Guice as a JPA persistence module.
 */
public interface Database {

	/**
	 * Call this before getJpaPersistModule. DerbyDatabase reads the name only there.
	 */
	void setDbName(String dbName);

	JpaPersistModule getJpaPersistModule();
}
