/*
 * Handles WeChat callbacks entirely through the inherited YSDKWXEntryActivity.
 */
package com.tencent.tmgp.sl.zjxj.wxapi;

import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;

public class WXEntryActivity extends YSDKWXEntryActivity
{
	// 微信回调由YSDKWXEntryActivity处理。
}
