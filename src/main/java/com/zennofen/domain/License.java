package com.zennofen.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennofen.gson.LocalDateTimeCalendarCompatibleTypeAdapter;
import com.zennofen.gson.LocalDateTypeAdapter;
import com.zennofen.license.Product;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A license issued by the vendor, read from a JSON file or from the application's database.
 */
@Entity
public class License {

	// Public half of the vendor's signing key (Base64 X.509).
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvcpLpHBzI2WQQMifPfYzebfzwGSpNBlNUIjZmCeluzvmP+HmKnmOL0qCM7q+PdbufTblugiG489/BqpgUu8pRRwjbcr/jJiVHBD7kaG5GWqCjL3wHmBKDpkWNp/H98WcT1rvkmNQptNlBtzK69W95EUIPwkk0gPHZLi6oFKB8YdtMEPXPOi+H6kMxfURI69d5JdeissDe+h+drO3vQP3sYzipVTya6ab3DOXaV3KtuviqaQMeaKdvDv1eycAP1Wu1zPHUoEGQ5o4G+5O+my2r20pONHkJRpmKs+Au1mJ4WySQE7eDKfwD1Qfb3eP4/c8bunWzOmORr8/N1sdxR+SYQIDAQAB";

	@Id
	@GeneratedValue
	private Long id;

	private String licensee;
	private Product product;
	private LocalDateTime issued;
	private String signature;

	public static Gson getGson() {
		// issued is read in the Calendar-like object shape, so license JSON written that way keeps
		// parsing.
		return new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeCalendarCompatibleTypeAdapter()).registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter()).create();
	}

	public static License fromJson(String json) {
		return getGson().fromJson(json, License.class);
	}

	/**
	 * True only if the signature is the vendor's SHA256withRSA signature of licensee, product and
	 * issue time; any failure counts as invalid.
	 */
	public boolean verify() {
		try {
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
			// The signed text is licensee|product|issued in their string forms. Changing the
			// order, the separator or how issued prints breaks every existing signature. A time
			// with zero seconds prints as 10:15, not 10:15:00.
			sig.update((licensee + "|" + product + "|" + issued).getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			// A null or malformed signature, a missing algorithm and a wrong key all end here as
			// false.
			return false;
		}
	}

	public Product getProduct() {
		return product;
	}
}
