/*
 * Receives a link as two strings, a deeplink and a weblink.
 */
package api;

public interface DeepLinkListener {
    void onDeepLink(String deeplink, String weblink);
}
