// Stand-in for YSDK's crash reporter hook (sign-in and billing SDK, not part of this
// build): extra message and data attached to a crash report.
package com.tencent.ysdk.module.bugly;

public interface BuglyListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
