// Stand-in for MiPush's log collector: gathers the push log files (getExternalFilesDir(null)/MiPushLog) last
// modified between two dates, newest first and at most the set count, into one zip "log.zip" in the given folder.
package com.xiaomi.push.log;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class a {
    private int max = Integer.MAX_VALUE;

    void a(int maxFileCount) {
        max = maxFileCount;
    }

    /** The zip of the files in range, or null when there are none (or it cannot be written). */
    File a(Context context, Date from, Date to, File dir) {
        File[] files = new File(context.getExternalFilesDir(null), "MiPushLog").listFiles();
        if (files == null) return null;
        List<File> picked = new ArrayList<>();
        for (File f : files) {
            long t = f.lastModified();
            if (f.isFile() && (from == null || t >= from.getTime()) && (to == null || t <= to.getTime())) picked.add(f);
        }
        picked.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        if (picked.size() > max) picked = picked.subList(0, Math.max(max, 0));
        if (picked.isEmpty()) return null;
        File out = new File(dir, "log.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            byte[] buf = new byte[8192];
            for (File f : picked) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    for (int n; (n = in.read(buf)) > 0; ) zip.write(buf, 0, n);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            out.delete();
            return null;
        }
        return out;
    }
}
