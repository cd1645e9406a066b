package com.zennofen.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts shown to the user, from messages.properties beside this class.
 */
public class Messages {

	/**
	 * Loaded once with the default locale; if the bundle is missing, class initialisation fails.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zennofen.gui.messages");

	/**
	 * The text of an enum value (key SimpleClassName.NAME), or its name if there is none.
	 */
	public static String getEnumTranslation(Enum<?> value) {
		try {
			// Product.ULTIMATE, for example, is looked up under the key "Product.ULTIMATE".
			return BUNDLE.getString(value.getClass().getSimpleName() + "." + value.name());
		} catch (MissingResourceException e) {
			return value.name();
		}
	}
}
