/*
 * Stand-in for the CountryPicker library (com.countrypicker). It is not served here, so this
 * plain stand-in takes its place. It holds only the members the project calls.
 */
package com.countrypicker;

/**
 * Told the country the user tapped.
 */
public interface CountryPickerListener {

	/**
	 * @param name the country's name in the default locale's language, e.g. "Germany"
	 * @param code its ISO 3166 code, e.g. "DE"
	 */
	void onSelectCountry(String name, String code);
}
