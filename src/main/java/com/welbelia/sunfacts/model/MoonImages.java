package com.welbelia.sunfacts.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welbelia.sunfacts.R;

/**
 * Moon pictures by moon age. The age picks one of the eight phases the app names (new, waxing
 * crescent, first quarter, waxing gibbous, full, waning gibbous, third quarter, waning crescent),
 * each eighth of the synodic month centred on its phase. The images show the moon as seen from
 * the northern hemisphere, lit from the right while waxing; in the south the picture is turned
 * upside down.
 */
public class MoonImages {

    private static final double SYNODIC_MONTH = 29.530588853; // days

    private static final int[] PHASE_IMAGES = {
            R.drawable.moonphase_0_new,
            R.drawable.moonphase_1_waxing_crescent,
            R.drawable.moonphase_2_first_quarter,
            R.drawable.moonphase_3_waxing_gibbous,
            R.drawable.moonphase_4_full,
            R.drawable.moonphase_5_waning_gibbous,
            R.drawable.moonphase_6_third_quarter,
            R.drawable.moonphase_7_waning_crescent,
    };

    /**
     * Size of a moon image drawn by code, in dp.
     */
    public enum ImageSize {
        MEDIUM(32.0f);

        private final float mDp;

        ImageSize(float dp) {
            mDp = dp;
        }
    }

    public static float imageSizeToFloat(ImageSize imageSize) {
        return imageSize.mDp;
    }

    /**
     * For example, an age of 7.4 days gives the first quarter and 29.0 days the new moon again.
     */
    private static int moonAge2ImageId(double moonAge) {
        double eighth = SYNODIC_MONTH / PHASE_IMAGES.length;
        int idx = (int) Math.floor(moonAge / eighth + 0.5) % PHASE_IMAGES.length;
        if (idx < 0) {
            idx += PHASE_IMAGES.length;
        }
        return PHASE_IMAGES[idx];
    }

    /**
     * The image as seen from the northern hemisphere; callers turn it for the south.
     */
    public static Bitmap moonAge2Bitmap(Resources resources, double moonAge) {
        return BitmapFactory.decodeResource(resources, moonAge2ImageId(moonAge));
    }

    public static void setMoonPhaseImage(Activity activity, ImageView imageView, double moonAge, boolean northernHemisphere) {
        imageView.setImageResource(moonAge2ImageId(moonAge));
        // In the southern hemisphere the moon is seen upside down.
        imageView.setRotation(northernHemisphere ? 0.0f : 180.0f);
    }
}
