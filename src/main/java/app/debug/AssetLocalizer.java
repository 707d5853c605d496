/*
 * Finds language-specific asset folders and reads asset text files, preferring a folder named
 * after the default locale's language code when one exists at the asset root. hasAsset lists the
 * asset root once and caches the names in a static field that getAssetBaseUrl and readAssetText
 * share, so later calls reuse the first successful listing. readAssetText then applies
 * caller-given regular-expression replacements to the loaded text.
 */
package app.debug;

import android.content.Context;
import android.content.res.AssetManager;

import app.ui.TimeValueArrays;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AssetLocalizer {
    /**
     * Cached names from the asset root. It stays null until a listing succeeds, so a failed
     * listing is tried again on the next call.
     */
    public static List assetNames = null;

    public static boolean hasAsset(Context context, String fileName) {
        if (assetNames == null) {
            AssetManager assetManager = context.getAssets();
            try {
                // Only top-level names are listed, so a language folder must sit directly at the
                // asset root to be found.
                assetNames = Arrays.asList(assetManager.list(""));
            } catch (IOException e) {
                return false;
            }
        }

        return assetNames.contains(fileName);
    }

    public static String getAssetBaseUrl(Context context, boolean localized) {
        final String defaultBaseUrl = "file:///android_asset/";

        if (!localized) {
            return defaultBaseUrl;
        }

        Locale locale = Locale.getDefault();
        String languageCode = locale.getLanguage();
        if (languageCode == null || languageCode.length() <= 0) {
            return defaultBaseUrl;
        }
        if (hasAsset(context, languageCode)) {
            return TimeValueArrays.concat3(defaultBaseUrl, languageCode, "/");
        } else {
            return defaultBaseUrl;
        }
    }

    public static String readAssetText(Context context, String assetName, boolean localized, HashMap replacements) {
        if (localized) {
            Locale locale = Locale.getDefault();
            String languageCode = locale.getLanguage();

            // Without a folder matching the language code, the unprefixed asset name is opened.
            if (hasAsset(context, languageCode)) {
                assetName = languageCode + "/" + assetName;
            }
        }

        String text;

        try {
            InputStream is = context.getAssets().open(assetName);
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The bytes are decoded with the platform default charset.
            text = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();

            // On a missing asset or read failure, null is returned and no replacements are
            // applied.
            return null;
        }

        if (text == null) {
            return null;
        }

        // Apply the given replacements.
        Set<Map.Entry<String,String>> replacementEntries = replacements.entrySet();
        for (Map.Entry<String,String> entry : replacementEntries) {
            // Each key is a regular expression and each value a replacement string, applied in the
            // map's iteration order, so later replacements see the results of earlier ones. The
            // replacements map must not be null.
            text = text.replaceAll(entry.getKey(), entry.getValue());
        }

        return text;
    }
}
