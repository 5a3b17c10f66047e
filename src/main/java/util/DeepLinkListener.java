/*
 * Both callbacks get the requested URL; success adds the deep link and the web link.
 */
package util;

public interface DeepLinkListener {
    void onResolved(String requestedUrl, String deeplinkUrl, String weblinkUrl);

    void onError(String requestedUrl, String error);
}
