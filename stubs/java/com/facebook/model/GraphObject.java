/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook:facebook-android-sdk). The SDK signs in
 * only through Facebook and talks only to Facebook's https servers; it is a sign-in service, so
 * this plain stand-in takes its place. It holds only the members the project calls.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A JSON object of the Graph API.
 */
public interface GraphObject {

	JSONObject getInnerJSONObject();

	/**
	 * The value of the property, or null when it is missing or JSON null. A nested JSON object
	 * comes as a GraphObject, every other value as org.json gives it.
	 */
	Object getProperty(String propertyName);

	/**
	 * Makes GraphObjects.
	 */
	final class Factory {

		private Factory() {
		}

		public static GraphObject create(final JSONObject json) {
			return new GraphObject() {
				@Override
				public JSONObject getInnerJSONObject() {
					return json;
				}

				@Override
				public Object getProperty(String propertyName) {
					Object value = json.opt(propertyName);
					if (value == JSONObject.NULL) {
						return null;
					}
					if (value instanceof JSONObject) {
						return create((JSONObject) value);
					}
					return value;
				}

				@Override
				public String toString() {
					return json.toString();
				}
			};
		}
	}
}
