/*
 * Reacts to connectivity-change broadcasts, ignoring any other action. It prints the network,
 * wifi, mobile and connection-type states to standard output and shows a toast when AppUtils
 * reports no network.
 */
package com.weltabex.doctorapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 广播接收器,用于监听网络改变
 */
public class NetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) { // 监测到网络变化
			boolean isConnected = AppUtils.isNetworkAvailable(context);
			System.out.println("网络状态："+isConnected);
			System.out.println("wifi状态："+NetUtils.isWifiConnected(context));
			System.out.println("移动网络状态："+NetUtils.isMobileConnected(context));
			System.out.println("网络连接类型："+NetUtils.getConnectedType(context));
			// Only losing the network gives user feedback; a restored connection shows nothing.
			if (!isConnected) {
				ToastUtils.showToast(context, "无法链接到服务器,请检查您的网络或稍后重试");
			}
		}
	}
}
