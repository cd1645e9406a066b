package com.zennofen.controller;

import com.google.inject.Inject;
import com.google.inject.persist.PersistService;

/**
 * Starts the persistence service when Guice creates it.
 */
public class Initializer {

	@Inject
	public Initializer(PersistService service) {
		// EntityManager use through guice-persist works only after start, so persistence starts as
		// soon as this is built.
		service.start();
	}
}
