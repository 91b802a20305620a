/*
 * Stand-in for the OneWay ad SDK's error codes.
 */
package mobi.oneway.sdk;

public enum OnewaySdkError {
    NOT_CONFIGURED, NO_FILL
}
