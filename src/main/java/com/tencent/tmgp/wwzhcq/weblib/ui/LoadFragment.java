/*
 * Inflates fragment_load without attaching it to the container, leaving that to the fragment
 * manager; BridgeTest shows the host adding it under the tag load inside main_root_fl and removing
 * it on hideLoadFragment.
 */
package com.tencent.tmgp.wwzhcq.weblib.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.tmgp.wwzhcq.R;

/**
 * 游戏页面加载完成前盖在游戏上的加载视图
 */
public class LoadFragment extends Fragment {

    public static LoadFragment newInstance() {
        return new LoadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_load, container, false);
    }
}
