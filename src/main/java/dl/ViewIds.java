/*
 * Constants from the generated R.id class for the carousel, its image and the previous and next
 * buttons; the private constructor blocks instances.
 */
package dl;

import com.evdenor.manager.R;

/**
 * Ids of the views in the notification and carousel-item layouts.
 */
public final class ViewIds {
    public static final int carousel = R.id.evdenor_carousel;
    public static final int carouselImage = R.id.evdenor_carousel_image;
    public static final int navPrevious = R.id.evdenor_nav_previous;
    public static final int navNext = R.id.evdenor_nav_next;

    private ViewIds() {
    }
}
