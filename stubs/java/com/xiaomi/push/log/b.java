// Stand-in for MiPush's log uploader: a queue of tasks, each run as b() on a worker thread then c() on the main
// thread. The upload task (inner c) goes nowhere, as there is no log server: it only logs the file it was given.
package com.xiaomi.push.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class b {
    final Context b_3;
    final Queue<b_2> a = new ConcurrentLinkedQueue<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean busy; // touched on the main thread only

    abstract class b_2 {
        abstract void b();

        abstract void c();
    }

    /** The upload of one collected file. */
    class c extends b_2 {
        final String source;
        final String target;
        final File file;
        final boolean compressed;

        c(String source, String target, File file, boolean compressed) {
            this.source = source;
            this.target = target;
            this.file = file;
            this.compressed = compressed;
        }

        @Override
        void b() {
            Log.i("MiPushLog", "upload of " + file + " (" + source + " -> " + target + ") skipped: no log server");
        }

        @Override
        void c() {
        }
    }

    public b(Context context) {
        b_3 = context;
    }

    /** Queues the collection of the push logs written between the two dates, and starts the queue. */
    public void a(String sourceName, String targetName, Date from, Date to, int maxFileCount, boolean compressed) {
        a.add(new com.xiaomi.push.log.c(this, maxFileCount, from, to, sourceName, targetName, compressed));
        access$1500(this, 0L);
    }

    /** Runs the queue after the delay: the head task's b() on a worker thread, then its c() on the main thread. */
    static void access$1500(b owner, long delay) {
        owner.main.postDelayed(owner::next, delay);
    }

    private void next() {
        if (busy) return;
        final b_2 task = a.poll();
        if (task == null) return;
        busy = true;
        new Thread(() -> {
            try {
                task.b();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            main.post(() -> {
                try {
                    task.c();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                busy = false;
                access$1500(this, 0L);
            });
        }, "MiPushLog").start();
    }
}
