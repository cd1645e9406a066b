/*
 * Checks that a licence parsed from JSON keeps its product but fails verification, and that the
 * same licence comes back unchanged after being stored. The database test builds a Guice injector
 * over an embedded Derby database. It then checks that the DAO finds nothing, persists the licence
 * in its own transaction and reads it back.
 */
package com.zennofen.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.LicenseDao;
import com.zennofen.database.Database;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.license.Product;

import java.nio.file.Path;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check's two sources: a JSON file and the application's database.
 */
class LicenseTest {

	/**
	 * The issued timestamp is given as separate calendar fields, and the signature is a fixed
	 * value that does not verify.
	 */
	private static final String JSON = "{\"licensee\": \"Test\", \"product\": \"ULTIMATE\", \"issued\": {\"year\": 2026, \"month\": 11, \"dayOfMonth\": 1, \"hourOfDay\": 10, \"minute\": 0, \"second\": 0}, \"signature\": \"c2lnbmF0dXJl\"}";

	@Test
	void licenceNotSignedByTheVendorIsInvalid() {
		License license = License.fromJson(JSON);
		assertEquals(Product.ULTIMATE, license.getProduct());
		assertFalse(license.verify());
	}

	@Test
	void databaseReturnsTheStoredLicence(@TempDir Path dir) {
		Database db = new DerbyDatabase();
		// A fresh database under the JUnit temporary directory, so each run starts with no stored
		// licence.
		db.setDbName(dir.resolve("db").toAbsolutePath().toString());
		Injector injector = Guice.createInjector(db.getJpaPersistModule());
		// Obtained only so that it is constructed before the DAO is used; the instance itself is
		// not kept.
		injector.getInstance(Initializer.class);
		LicenseDao dao = injector.getInstance(LicenseDao.class);
		// An empty store yields null rather than an exception.
		assertNull(dao.getLicense());

		EntityManager em = injector.getInstance(EntityManager.class);
		em.getTransaction().begin();
		em.persist(License.fromJson(JSON));
		// The commit must happen before the DAO reads, or the row would not be visible to it.
		em.getTransaction().commit();
		License stored = dao.getLicense();
		assertEquals(Product.ULTIMATE, stored.getProduct());
		assertFalse(stored.verify());
	}
}
