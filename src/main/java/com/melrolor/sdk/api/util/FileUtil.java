/*
 * Maps a key to an .apk file named after the key's MD5 in the app's external Downloads folder,
 * creating the folder first, so the same key always gives the same path.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

    /**
     * 下载目录下以key的md5命名的apk文件，没有存储时返回null
     */
    public static File getDownloadFile(Context context, String key) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        return new File(dir, CommonUtils.md5(key) + ".apk");
    }
}
