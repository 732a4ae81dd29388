// Stand-in for the Facebook Android SDK (not served by any registry here): the answer to a Graph request.
package com.facebook;

/**
 * Carries no graph object or error, unlike the SDK's Response.
 */
public class Response {
}
