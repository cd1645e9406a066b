package com.zennofen.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.zennofen.domain.License;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Reads the license stored in the application's database.
 */
public class LicenseDao {

	/**
	 * Asked on each call rather than held, so each call gets the current EntityManager.
	 */
	@Inject
	private Provider<EntityManager> entityManager;

	/**
	 * The first stored license, or null if none is stored.
	 */
	public License getLicense() {
		// There is no ORDER BY, so with several rows the database decides which one is returned.
		List<License> licenses = entityManager.get().createQuery("SELECT l FROM License l", License.class).setMaxResults(1).getResultList();
		return licenses.isEmpty() ? null : licenses.get(0);
	}
}
