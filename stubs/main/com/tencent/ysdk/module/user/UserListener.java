// Stand-in for YSDK (sign-in and billing SDK, not part of this build): the listener
// that gets login, wake-up and user-info answers.
package com.tencent.ysdk.module.user;

public interface UserListener {
    void OnLoginNotify(UserLoginRet ret);

    void OnWakeupNotify(WakeupRet ret);

    void OnRelationNotify(UserRelationRet ret);
}
