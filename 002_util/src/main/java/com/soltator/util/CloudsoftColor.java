/*
 * Holds a color as an HSB float triple, each part in 0..1, built from RGB through java.awt.Color,
 * from raw HSB, or from HSV with the hue in degrees. Named presets sit in an insertion-ordered map
 * that fromString searches; fromString also parses the hsb: and vary: forms. parseColor accepts
 * the hsb:, hsv: and rgb: prefixes. For a form neither parser recognizes, each logs a warning and
 * returns GRAY instead of throwing.
 */
package com.soltator.util;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/** 
 * Colors at present are represented using HSB, with help for common ones like
 * black, white, gray and primaries.
 * <p> 
 * Note the use of 0..1 and not 0..100 for S and B! (And 0..1 full stop for H.)
 */
public class CloudsoftColor implements Comparable<CloudsoftColor> {
    private static final Logger LOG = Loggers.getLogger(CloudsoftColor.class);

    /** black color */
    public static final CloudsoftColor BLACK = CloudsoftColor.rgb(0, 0, 0);
    public static final CloudsoftColor WHITE = CloudsoftColor.rgb(255, 255, 255);
    public static final CloudsoftColor GRAY = CloudsoftColor.rgb(128, 128, 128);
    
    public static final CloudsoftColor RED = CloudsoftColor.rgb(255, 0, 0);
    public static final CloudsoftColor ORANGE = CloudsoftColor.rgb(255, 127, 0);
    public static final CloudsoftColor YELLOW = CloudsoftColor.rgb(255, 255, 0);
    public static final CloudsoftColor GREEN = CloudsoftColor.rgb(0, 255, 0);
    public static final CloudsoftColor CYAN = CloudsoftColor.rgb(0, 255, 255);
    public static final CloudsoftColor BLUE = CloudsoftColor.rgb(0, 0, 255);
    public static final CloudsoftColor VIOLET = CloudsoftColor.rgb(127, 0, 255);
    public static final CloudsoftColor MAGENTA = CloudsoftColor.rgb(255, 0, 255);
    
    /**
     * fromString looks names up only after passing them through StringUtils.toInitialCapOnly, so
     * keys must be in that form; note that "Purple" maps to VIOLET and "Pink" to MAGENTA.
     */
    public static final Map<String, CloudsoftColor> COLOURS = new LinkedHashMap<String, CloudsoftColor>();
    static {
        // Common rainbow colours
        COLOURS.put("Red", RED);
        COLOURS.put("Orange", ORANGE);
        COLOURS.put("Yellow", YELLOW);
        COLOURS.put("Green", GREEN);
        COLOURS.put("Cyan", CYAN);
        COLOURS.put("Blue", BLUE);
        COLOURS.put("Purple", VIOLET);
        COLOURS.put("Pink", MAGENTA);
        // Gray, black and white
        COLOURS.put("Gray", GRAY);
        COLOURS.put("Black", BLACK);
        COLOURS.put("White", WHITE);
    }

    // [H, S, B] each being 0..1
    float[] hsb;
    
    public static CloudsoftColor hsb(float h, float s, float b) {
        return new CloudsoftColor(new float[] { h, s, b });
    }
    
    public static CloudsoftColor rgb(final int r, final int g, final int b) {
        float[] hsb = new float[3];
        // RGBtoHSB fills the array with parts in 0..1; for example (255, 0, 0) gives [0, 1, 1].
        Color.RGBtoHSB(r, g, b, hsb);
        return new CloudsoftColor(hsb);
    }

    private static CloudsoftColor hsv(float h, float s, float v) {
        // Hue is divided by 360, so hsv(180, 1, 1) stores hue 0.5.
        float[] hsb = new float[] {h/360f, s, v};
        return new CloudsoftColor(hsb);
    }

    private CloudsoftColor(float[] hsb) {
        this.hsb = hsb;
    }
    
    /**
     * Orders by hue, then saturation, then brightness; a null argument returns -1, so this color
     * sorts before null.
     */
    public int compareTo(CloudsoftColor o) {
        if (o==null) return -1;
        for (int i = 0; i < 3; i++) {
            if (hsb[i] < o.hsb[i]) return -1;
            if (hsb[i] > o.hsb[i]) return 1;
        }

        return 0;
    }

    public float[] getHSB() {
        return hsb;
    }

    /**
     * Converts hue back to degrees, so 0.5 becomes 180, and leaves saturation and brightness as
     * they are; it returns a new array, whereas getHSB hands out the internal one.
     */
    public float[] getHSV() {
        float[] hsv = new float[3];
        hsv[0] = hsb[0]*360;
        hsv[1] = hsb[1];
        hsv[2] = hsb[2];
        return hsv;
    }

    public String toString() {
        // Locale.ROOT keeps a dot as the decimal separator, so the text can be read back by the
        // hsb: form of either parser; each part shows up to seven fraction digits.
        return new MessageFormat("hsb:{0,number,#.#######},{1,number,#.#######},{2,number,#.#######}", Locale.ROOT).format(new Object[] {hsb[0], hsb[1], hsb[2]});
    }

    /** multiple forms supported:
     * <code>red</code>, <code>blue</code>, etc (using preset above),
     * <code>vary:red</code> which gives a red with random brightness and possibly somewhat desaturated,
     * or <code>hsb:hue,sat,bri</code> as floats each in the range 0..1
     */
    public static CloudsoftColor fromString(String value) {
        CloudsoftColor result;
        if (value.toLowerCase().startsWith("vary:")) {
            // Parses the rest recursively, then picks a brightness in 0.5..1 and a saturation in
            // 0..1; for example vary:red keeps hue 0 but varies the other two.
            result = CloudsoftColor.fromString(value.substring(5)).newWithRandomBrightness(0.5,1).newWithRandomSaturation(0,1);
        } else if (value.toLowerCase().startsWith("hsb:")) {
            // Needs three comma-separated floats. Missing parts throw
            // ArrayIndexOutOfBoundsException and non-numbers throw NumberFormatException, so the
            // gray fallback below covers only unknown names.
            String[] sHsb = value.substring(4).split(",");
            result = hsb(Float.parseFloat(sHsb[0]), Float.parseFloat(sHsb[1]), Float.parseFloat(sHsb[2]));
        } else {
            result = COLOURS.get(StringUtils.toInitialCapOnly(value));
        }
        if (result!=null) return result;
        // fall back to gray + warning rather than throwing
        LOG.warning("Unsupported color '" + value + "'; using gray");
        return GRAY;
    }

    private CloudsoftColor newWithRandomSaturation(double min, double max) {
        // A saturation below 0.01 is kept, so gray, black and white stay colorless instead of
        // gaining a random tint.
        return new CloudsoftColor(new float[] { hsb[0], (float) ((hsb[1]<0.01) ? hsb[1] : (Math.random()*(max-min) + min)), hsb[2] });
    }

    private CloudsoftColor newWithRandomBrightness(double min, double max) {
        return new CloudsoftColor(new float[] { hsb[0], hsb[1], (float) (Math.random()*(max-min) + min) });
    }

    public static CloudsoftColor parseColor(String t) {
        // These prefixes are case-sensitive, unlike in fromString, and there is no named-color
        // form.
        if (t.startsWith("hsb:")) {
            String[] split = t.substring(4).split(",");
            return hsb(Float.parseFloat(split[0]), Float.parseFloat(split[1]), Float.parseFloat(split[2]));
        } else if (t.startsWith("hsv:")) { 
            String[] split = t.substring(4).split(",");
            return hsv(Float.parseFloat(split[0]), Float.parseFloat(split[1]), Float.parseFloat(split[2]));
        } else if (t.startsWith("rgb:")) {
            String[] split = t.substring(4).split(",");
            return rgb(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
        }
        LOG.warning("Unreadable Colour Def: "+t+", using GRAY");
        return GRAY;
    }
}
