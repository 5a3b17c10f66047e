/*
 * Constants copied from the generated R.layout class; the private constructor keeps this holder
 * from ever being instantiated.
 */
package dl;

import com.evdenor.manager.R;

/**
 * The notification layout and the layout of one carousel image.
 */
public final class LayoutIds {
    public static final int notification = R.layout.evdenor_notification;
    public static final int carouselItem = R.layout.evdenor_carousel_item;

    private LayoutIds() {
    }
}
