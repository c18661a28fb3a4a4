/*
 * Parses a font-family XML resource into either a font-provider request description or a set of
 * bundled font files. parse skips to the first element, and readFamily requires it to be
 * font-family. readFamilyElements builds a FontRequest with decoded certificates when authority,
 * package and query are all set; otherwise it reads each font child through readFont. Each reader
 * leaves the parser on the END_TAG of the element it consumed, so the caller's loop resumes at the
 * next sibling. A family with no font children yields null.
 */
package app.font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.core.provider.FontRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import styles.FontStyleables;

public class FontParser {
    /**
     * On API 21 and above the type comes straight from TypedArray.getType; older versions copy the
     * value into a TypedValue and read its type field.
     */
    private static int getValueType(TypedArray array, int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return array.getType(index);
        } else {
            TypedValue typedValue = new TypedValue();
            array.getValue(index, typedValue);
            return typedValue.type;
        }
    }

    public static FontParser.FontFamilyResult parse(
            XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        int type;
        // Steps past the document start, comments and text to the first element.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // empty loop
        }
        // A document with no element at all is rejected.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return readFamily(parser, resources);
    }

    /**
     * Base64-decodes each string into raw bytes, keeping the input order; all of them form one
     * certificate set.
     */
    private static List<byte[]> decodeCertificates(String[] certificates) {
        List<byte[]> certificateList = new ArrayList<>();
        for (String cert : certificates) {
            byte[] rawCert = Base64.decode(cert, Base64.DEFAULT);
            certificateList.add(rawCert);
        }
        return certificateList;
    }

    public static List<List<byte[]>> loadCertificates(Resources resources, int certsId) {
        // A resource id of 0 means no certificates attribute, so the result is an empty list.
        if (certsId == 0) {
            return Collections.emptyList();
        }
        final TypedArray typedArray = resources.obtainTypedArray(certsId);
        List<List<byte[]>> certs;
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            certs = new ArrayList<>();
            // The type of the first entry decides the layout: a reference means an array of
            // arrays, with one set per referenced array; anything else means the resource itself
            // is one set.
            if (getValueType(typedArray, 0) == TypedValue.TYPE_REFERENCE) {
                // An array of certificate arrays.
                for (int i = 0; i < typedArray.length(); i++) {
                    int arrayId = typedArray.getResourceId(i, 0);
                    // Entries that do not resolve to a resource id are skipped.
                    if (arrayId != 0) {
                        certs.add(decodeCertificates(resources.getStringArray(arrayId)));
                    }
                }
            } else {
                // A single array of Base64 encoded certificates.
                certs.add(decodeCertificates(resources.getStringArray(certsId)));
            }
        } finally {
            // Recycled in the finally block, so the early empty return and any decode failure
            // still release the array.
            typedArray.recycle();
        }
        return certs;
    }

    private static FontParser.FontFamilyResult readFamily(
            XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        String tag = "font-family";
        parser.require(XmlPullParser.START_TAG, null, tag);
        tag = parser.getName();
        if (tag.equals("font-family")) {
            return readFamilyElements(parser, resources);
        } else {
            skipElement(parser);
            return null;
        }
    }

    private static FontParser.FontFamilyResult readFamilyElements(
            XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        // All attributes are copied into locals so the array can be recycled before the children
        // are walked.
        TypedArray array = resources.obtainAttributes(
                Xml.asAttributeSet(parser), FontStyleables.FONT_FAMILY);

        String authority = array.getString(FontStyleables.FONT_PROVIDER_AUTHORITY);
        String providerPackage = array.getString(FontStyleables.FONT_PROVIDER_PACKAGE);
        String query = array.getString(FontStyleables.FONT_PROVIDER_QUERY);
        int certsId = array.getResourceId(FontStyleables.FONT_PROVIDER_CERTS, 0);
        // When the attribute is missing, the fetch strategy defaults to 1 and the timeout to 500
        // ms.
        int strategy = array.getInteger(FontStyleables.FONT_PROVIDER_FETCH_STRATEGY, 1);
        int timeoutMs = array.getInteger(FontStyleables.FONT_PROVIDER_FETCH_TIMEOUT, 500);
        String systemFontFamilyName
                = array.getString(FontStyleables.FONT_PROVIDER_SYSTEM_FONT_FAMILY);
        array.recycle();

        // The provider form needs all three of authority, package and query; if any one is
        // missing, the children are read as font files.
        if (authority != null && providerPackage != null && query != null) {
            // Consumes everything up to the family's END_TAG; the children's contents are not used
            // in this form.
            while (parser.next() != XmlPullParser.END_TAG) {
                skipElement(parser);
            }
            List<List<byte[]>> certs = loadCertificates(resources, certsId);
            FontRequest request = new FontRequest(authority, providerPackage, query, certs);
            return new FontParser.ProviderFamily(request, strategy, timeoutMs, systemFontFamilyName);
        } else {
            final List<FontParser.FontFile> files = new ArrayList<>();
            while (parser.next() != XmlPullParser.END_TAG) {
                String tag = parser.getName();
                int type = parser.getEventType();
                // Events that are not start tags, such as text, are passed over; font elements are
                // read, and any other element is skipped whole.
                if (type != XmlPullParser.START_TAG) continue;
                if (tag.equals("font")) {
                    files.add(readFont(parser, resources));
                } else {
                    skipElement(parser);
                }
            }
            // A family without a single font child yields null rather than an empty result.
            if (files.isEmpty()) {
                return null;
            } else {
                return new FontParser.FontFamilyFiles(files.toArray(new FontParser.FontFile[files.size()]));
            }
        }
    }

    private static FontParser.FontFile readFont(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                FontStyleables.FONT);

        // each attribute falls back to its alternate when unset
        int weightAttr = array.hasValue(FontStyleables.FONT_WEIGHT)
                ? FontStyleables.FONT_WEIGHT
                : FontStyleables.FONT_WEIGHT_FALLBACK;
        // Each attribute is read from whichever of the pair is set; weight defaults to 400 when
        // neither is set.
        int weight = array.getInt(weightAttr, 400);
        int styleAttr = array.hasValue(FontStyleables.FONT_STYLE)
                ? FontStyleables.FONT_STYLE
                : FontStyleables.FONT_STYLE_FALLBACK;
        // Only a style value of exactly 1 counts as italic; an unset style reads as 0.
        boolean isItalic = 1 == array.getInt(styleAttr, 0);

        int ttcIndexAttr = array.hasValue(FontStyleables.TTC_INDEX)
                ? FontStyleables.TTC_INDEX
                : FontStyleables.TTC_INDEX_FALLBACK;
        int variationSettingsAttr = array.hasValue(FontStyleables.FONT_VARIATION_SETTINGS)
                ? FontStyleables.FONT_VARIATION_SETTINGS
                : FontStyleables.FONT_VARIATION_SETTINGS_FALLBACK;
        String variationSettings = array.getString(variationSettingsAttr);
        // The collection index defaults to 0.
        int ttcIndex = array.getInt(ttcIndexAttr, 0);

        int fileAttr = array.hasValue(FontStyleables.FONT_FILE)
                ? FontStyleables.FONT_FILE
                : FontStyleables.FONT_FILE_FALLBACK;
        // The same attribute is read both as a resource id, which is 0 when it is not a reference,
        // and as a string path.
        int resourceId = array.getResourceId(fileAttr, 0);
        String path = array.getString(fileAttr);
        // Recycled before the parser moves on, because the attribute set belongs to the current
        // element.
        array.recycle();

        // Consumes the font element's body up to its END_TAG, so readFamilyElements continues at
        // the next sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
            skipElement(parser);
        }

        return new FontParser.FontFile(path, weight, isItalic, variationSettings, ttcIndex, resourceId);
    }

    private static void skipElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Called just after a START_TAG has been consumed, so depth starts at 1. For <a><b/></a>
        // with <a> already read, <b> raises depth to 2, </b> lowers it to 1 and </a> to 0, which
        // stops the loop on </a>'s END_TAG.
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Result of the provider form; readFamilyElements fills its four values from the family
     * element's provider attributes.
     */
    public static final class ProviderFamily implements FontParser.FontFamilyResult {
        private final FontRequest request;
        private final int weight;
        private final int style;
        private final String systemFontFamily;

        public ProviderFamily(FontRequest request,
                              int weight, int style, String systemFontFamilyName) {
            this.request = request;
            this.weight = weight;
            this.style = style;
            this.systemFontFamily = systemFontFamilyName;
        }

        public int getWeight() {
            return weight;
        }

        public FontRequest getRequest() {
            return request;
        }

        public String getSystemFontFamily() {
            return systemFontFamily;
        }

        public int getStyle() {
            return style;
        }
    }

    /**
     * Result of the bundled form; the parser builds it only with at least one font.
     */
    public static final class FontFamilyFiles implements FontParser.FontFamilyResult {
        private final FontParser.FontFile[] fonts;

        public FontFamilyFiles(FontParser.FontFile[] fonts) {
            this.fonts = fonts;
        }

        public FontParser.FontFile[] getFonts() {
            return fonts;
        }
    }

    /**
     * Attributes of one font element; path is null when neither file attribute is set.
     */
    public static final class FontFile {
        private final String path;
        private final int resourceId;
        private final int ttcIndex;
        private final String variationSettings;
        private int weight;
        private boolean italic;

        public FontFile(String path, int weight, boolean italic,
                        String variationSettings, int ttcIndex, int resourceId) {
            this.path = path;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }

        public String getPath() {
            return path;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }

        public String getVariationSettings() {
            return variationSettings;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    /**
     * Marker type; callers tell the two results apart by their concrete class.
     */
    public interface FontFamilyResult {}
}
