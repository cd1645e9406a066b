package com.zennofen.license;

/**
 * Editions a license can be issued for.
 */
public enum Product {
	/**
	 * Renaming a constant changes its Messages key (Product.NAME) and any lookup by name().
	 */
	STANDARD, ULTIMATE;
}
