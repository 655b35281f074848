/*
 * Reports a file's size in megabytes, rounded to two decimals. Only sizeType 3 gives a non-zero
 * result; directories and read errors give 0. Asking about a file that doesn't exist creates it
 * empty as a side effect.
 */
package org.ixvoro.slideshow.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileSizeUtils {

    public static double getFileSize(String filePath, int sizeType) {
        File file = new File(filePath);

        long blockSize = 0;
        try {

            // A directory is not measured, so its size stays 0.
            if (!file.isDirectory()) {
                blockSize = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取文件大小", "获取失败!");
        }
        return formatSize(blockSize, sizeType);
    }

    /**
     * An existing file is measured through its channel. A missing one is created empty, and the
     * method returns 0.
     */
    private static long getFileLength(File f) throws IOException {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            try {
                // The finally block closes the stream even when the size call throws.
                size = fis.getChannel().size();
            } finally {
                fis.close();
            }
        } else {
            f.createNewFile();
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    private static double formatSize(long fileS, int sizeType) {
        // "#.00" keeps two decimals, so 0.5 formats as ".50", which Double.valueOf still parses
        // back to 0.5. The root symbols keep the point in every locale.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double fileSizeLong = 0;
        switch (sizeType) {
            case 3: // megabytes
                // For example, 5767168 bytes / 1048576 = 5.5, which formats as "5.50" and parses
                // back to 5.5.
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1048576));
                break;
            // Any other sizeType falls through here, so the result is 0 whatever the file's size.
            default:
                break;
        }
        return fileSizeLong;
    }

}
