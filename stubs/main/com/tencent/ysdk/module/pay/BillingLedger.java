// Stand-in for YSDK's billing side (sign-in and billing SDK, not part of this build):
// each open id's game-currency balance. A paid YSDKApi.recharge credits it; the server
// replacement's order endpoint takes from it.
package com.tencent.ysdk.module.pay;

import java.util.HashMap;
import java.util.Map;

public class BillingLedger {

    private static final Map<String, Long> balances = new HashMap<String, Long>();

    public static synchronized long balance(String openId) {
        Long b = balances.get(openId);
        return b == null ? 0 : b;
    }

    public static synchronized void credit(String openId, long amount) {
        balances.put(openId, balance(openId) + amount);
    }

    /**
     * @return true, having subtracted the amount, only when the balance covers it
     */
    public static synchronized boolean take(String openId, long amount) {
        long b = balance(openId);
        if (b < amount) {
            return false;
        }
        balances.put(openId, b - amount);
        return true;
    }
}
