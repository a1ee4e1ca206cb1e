package com.xiaomi.push.log;

import java.io.File;
import java.util.Date;

class c extends b.b_2 {
  File a;
  final String e;
  final String f;
  final boolean g;
  final Date c_3;
  final Date d;
  final b h;
  final int b_3;

  c(b owner, int maxFileCount, Date startTime, Date endTime, String sourceName,
               String targetName, boolean compressed){
    owner.super();
    this.h = owner;
    this.b_3 = maxFileCount;
    this.c_3 = startTime;
    this.d = endTime;
    this.e = sourceName;
    this.f = targetName;
    this.g = compressed;
  }

  /**
   * Returns without work when the storage check fails; a NullPointerException during collection
   * leaves the file null.
   */
  @Override
  public void b(){
    if(!com.xiaomi.channel.commonutils.file.c.d()){
      return;
    }

    try {
      File logDir = new File(h.b_3.getExternalFilesDir(null) + "/.logcache");
      logDir.mkdirs();

      if(logDir.isDirectory()){
        a builder = new a();
        builder.a(b_3);

        // The result is kept in a and used by c() only if that file exists.
        a = builder.a(h.b_3, c_3, d, logDir);
      }
    }catch(NullPointerException e){
    }
  }

  @Override
  public void c(){
    if(a != null && a.exists()) {
      h.a.add(h.new c(e, f, a, g));
    }
    // Called even when no file was queued.
    b.access$1500(h, 0L);
  }
}
