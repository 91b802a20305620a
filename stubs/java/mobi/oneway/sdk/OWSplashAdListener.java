/*
 * Stand-in for the OneWay ad SDK's splash listener.
 */
package mobi.oneway.sdk;

public interface OWSplashAdListener {
    void onAdShow();

    void onAdError(OnewaySdkError error, String placementId);

    void onAdFinish();

    void onAdClick();
}
