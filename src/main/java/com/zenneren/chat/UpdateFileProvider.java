/*
 * Shares verified update files from the app's files/updates folder with the system installer.
 */
package com.zenneren.chat;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class UpdateFileProvider extends FileProvider {
    static File directory(Context context) { return new File(context.getFilesDir(), "updates"); }

    static Uri uri(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + ".updates", file);
    }
}
