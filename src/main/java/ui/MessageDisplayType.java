/*
 * In-app message layouts; InAppMessageAction parcels the constant by its name().
 */
package ui;

public enum MessageDisplayType {
    ALERT, FULLSCREEN, BANNER_HEADER, BANNER_FOOTER, INTERSTITIAL
}
