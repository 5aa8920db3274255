// Stand-in for YSDK (sign-in and billing SDK, not part of this build): the listener
// that gets a recharge's result.
package com.tencent.ysdk.module.pay;

public interface PayListener {
    void OnPayNotify(PayRet ret);
}
