/*
 * Maps each location permission to its manifest string, the same values as the Manifest.permission
 * constants; getName returns that string.
 */
package dl;

/**
 * Location permissions the SDK checks, with their Android permission names.
 */
public enum Permission {
    LOCATION_FINE("android.permission.ACCESS_FINE_LOCATION"),
    LOCATION_COARSE("android.permission.ACCESS_COARSE_LOCATION"),
    LOCATION_BACKGROUND("android.permission.ACCESS_BACKGROUND_LOCATION");

    private final String name;

    Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
