package com.solnelio.android.voice;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Describes the field being dictated into for a recognizer: the editor, the text around the cursor
 * and the languages. Any argument may be null.
 */
public class FieldContext {
    private static final int TEXT_AROUND_CURSOR = 100;

    private final Bundle bundle = new Bundle();

    public FieldContext(InputConnection connection, EditorInfo editorInfo, String messageLanguageCode,
            String[] availableLanguageCodes) {
        if (editorInfo != null) {
            bundle.putString("packageName", editorInfo.packageName);
            bundle.putInt("fieldId", editorInfo.fieldId);
            bundle.putInt("inputType", editorInfo.inputType);
            bundle.putInt("imeOptions", editorInfo.imeOptions);
            if (editorInfo.hintText != null) {
                bundle.putString("hint", editorInfo.hintText.toString());
            }
        }
        if (connection != null) {
            CharSequence before = connection.getTextBeforeCursor(TEXT_AROUND_CURSOR, 0);
            CharSequence after = connection.getTextAfterCursor(TEXT_AROUND_CURSOR, 0);
            bundle.putString("prefixText", before != null ? before.toString() : "");
            bundle.putString("postfixText", after != null ? after.toString() : "");
        }
        bundle.putString("selectedLanguage", messageLanguageCode);
        bundle.putStringArray("enabledLanguages", availableLanguageCodes);
    }

    public Bundle getBundle() {
        return bundle;
    }
}
