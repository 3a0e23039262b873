/*
 * Keeps one static, ordered name-to-type map shared by the whole JVM, which registerImageModes
 * rebuilds for the running application. Lookups before registration see an empty map.
 */
package com.api.applications.boxer.config;

import com.api.framework.applications.BaseApplication;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The image modes a channel can be acquired in, registered for the running product.
 */
public class ImageModeConfig
{
    public static final Integer IMAGE_TYPE_2D = 0;
    public static final Integer IMAGE_TYPE_3D = 1;
    public static final Integer IMAGE_TYPE_2_AND_HALF_D = 2;
    public static final Integer IMAGE_TYPE_3D_DECONVOLUTION = 3;
    public static final Integer IMAGE_TYPE_MAX_INTENSITY = 4;
    public static final Integer IMAGE_TYPE_DIC = 5;
    public static final Integer IMAGE_TYPE_PHASE_CONTRAST = 6;
    public static final Integer IMAGE_TYPE_SIGNAL_MAX = 7;
    public static final Integer IMAGE_TYPE_FLAT_PHASE = 8;

    /**
     * LinkedHashMap keeps insertion order, which is the order in which names are offered.
     */
    private static Map<String, Integer> s_ImageModes = new LinkedHashMap<>();

    /**
     * Registers the image modes the product offers, by name.
     */
    public static void registerImageModes(BaseApplication application)
    {
        // Clearing first makes a second registration replace the previous set instead of adding to
        // it.
        s_ImageModes.clear();
        s_ImageModes.put("2D", IMAGE_TYPE_2D);
        s_ImageModes.put("3D", IMAGE_TYPE_3D);
        s_ImageModes.put("2.5D", IMAGE_TYPE_2_AND_HALF_D);
        s_ImageModes.put("Max Intensity", IMAGE_TYPE_MAX_INTENSITY);
        // Five further modes are added only when the application's product check returns true;
        // otherwise only the first four are offered.
        if (application.isINCell())
        {
            s_ImageModes.put("3D Deconvolution", IMAGE_TYPE_3D_DECONVOLUTION);
            s_ImageModes.put("DIC", IMAGE_TYPE_DIC);
            s_ImageModes.put("Phase Contrast", IMAGE_TYPE_PHASE_CONTRAST);
            s_ImageModes.put("Signal Max", IMAGE_TYPE_SIGNAL_MAX);
            s_ImageModes.put("Flat Phase", IMAGE_TYPE_FLAT_PHASE);
        }
    }

    /**
     * @return the names of the registered modes, in order.
     */
    public static Set<String> getImageModeNames()
    {
        // The key set is a live view: later re-registration changes it, and it cannot be added to.
        return s_ImageModes.keySet();
    }

    /**
     * @return true when the named mode is registered and is of the given type.
     */
    public static boolean isMatchingAndValid(String modeName, int type)
    {
        Integer registered = s_ImageModes.get(modeName);
        // The stored Integer is unboxed, so values are compared, not objects. For example, "DIC"
        // with 5 is true only after the larger set was registered, and "2D" with 1 is false.
        return registered != null && registered == type;
    }
}
