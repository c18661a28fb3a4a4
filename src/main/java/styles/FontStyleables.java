/*
 * Gives readable names to the generated styleable arrays and attribute indices of font resource
 * XML, for the font-family element and for its font children. An array is passed to
 * obtainStyledAttributes to get a TypedArray, and each index then reads one attribute from that
 * TypedArray.
 */
package styles;

import eu.brisario.photomap.pro.R;

/**
 * Styleables of font resource XML: the font-family element (provider attributes) and its font
 * children. Each FALLBACK index is the android: form of the attribute before it.
 */
public final class FontStyleables {
    /**
     * The indices that follow are positions within this array, so they only work on a TypedArray
     * obtained with FONT_FAMILY.
     */
    public static final int[] FONT_FAMILY = R.styleable.FontProviderFamily;
    public static final int FONT_PROVIDER_AUTHORITY = R.styleable.FontProviderFamily_fontProviderAuthority;
    public static final int FONT_PROVIDER_PACKAGE = R.styleable.FontProviderFamily_fontProviderPackage;
    public static final int FONT_PROVIDER_QUERY = R.styleable.FontProviderFamily_fontProviderQuery;
    public static final int FONT_PROVIDER_CERTS = R.styleable.FontProviderFamily_fontProviderCerts;
    public static final int FONT_PROVIDER_FETCH_STRATEGY = R.styleable.FontProviderFamily_fontProviderFetchStrategy;
    public static final int FONT_PROVIDER_FETCH_TIMEOUT = R.styleable.FontProviderFamily_fontProviderFetchTimeout;
    public static final int FONT_PROVIDER_SYSTEM_FONT_FAMILY = R.styleable.FontProviderFamily_fontProviderSystemFontFamily;

    /**
     * Indices from here on are positions within this array, so they only work on a TypedArray
     * obtained with FONT, not FONT_FAMILY.
     */
    public static final int[] FONT = R.styleable.FontFamilyFont;
    public static final int FONT_WEIGHT = R.styleable.FontFamilyFont_fontWeight;
    public static final int FONT_WEIGHT_FALLBACK = R.styleable.FontFamilyFont_android_fontWeight;
    public static final int FONT_STYLE = R.styleable.FontFamilyFont_fontStyle;
    public static final int FONT_STYLE_FALLBACK = R.styleable.FontFamilyFont_android_fontStyle;
    public static final int TTC_INDEX = R.styleable.FontFamilyFont_ttcIndex;
    public static final int TTC_INDEX_FALLBACK = R.styleable.FontFamilyFont_android_ttcIndex;
    public static final int FONT_VARIATION_SETTINGS = R.styleable.FontFamilyFont_fontVariationSettings;
    public static final int FONT_VARIATION_SETTINGS_FALLBACK = R.styleable.FontFamilyFont_android_fontVariationSettings;
    public static final int FONT_FILE = R.styleable.FontFamilyFont_font;
    public static final int FONT_FILE_FALLBACK = R.styleable.FontFamilyFont_android_font;

    /**
     * Private, so the class is never instantiated and only holds constants.
     */
    private FontStyleables() {
    }
}
