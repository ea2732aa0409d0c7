/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook:facebook-android-sdk). The SDK signs in
 * only through Facebook and talks only to Facebook's https servers; it is a sign-in service, so
 * this plain stand-in takes its place. It holds only the members the project calls.
 */
package com.facebook;

/**
 * The HTTP methods a Graph request can use.
 */
public enum HttpMethod {
	GET, POST, DELETE
}
