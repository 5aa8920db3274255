/*
 * Abstract base for the dialog fragments. It binds the hosting activity as a DialogCallback and
 * inflates the layout id the subclass supplies. It passes the root view to initViews, then calls
 * onContentReady once the activity is created, so subclasses build views first and load data
 * second. Resources are looked up by name at runtime in the host package, and 0 means no match.
 */
package com.melrolor.sdk.api.ui.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
    /**
     * Host activity cast to the callback interface. It stays null when the host doesn't implement
     * it, which is why subclasses check it before use.
     */
    protected DialogCallback listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //建立Activity和fragment之间的联系
        if (context instanceof DialogCallback) {
            listener = (DialogCallback) context;
        }
    }

    /**
     * Platforms older than the Context overload call only this one, so the same binding is
     * repeated here; where both run, the same object is assigned twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof DialogCallback) {
            listener = (DialogCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // A clickable root consumes touches, so they don't fall through to views stacked beneath
        // the fragment.
        view.setClickable(true);
        initViews(view);
        return view;
    }

    protected abstract void initViews(View root);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so subclasses can rely on the views set up in initViews.
        onContentReady();
    }

    protected abstract int getLayoutId();

    protected abstract void onContentReady();


    protected View inflateLayout(String name) {
        return View.inflate(getActivity(), resolveLayoutId(name), null);
    }

    /**
     * getIdentifier yields 0 for an unknown name. An exception thrown here, for example when
     * getActivity() is null, is printed and also gives 0. The string, color and view lookups below
     * follow the same rule.
     */
    protected int resolveLayoutId(String name) {
        int id = 0;
        try {
            id = getResources().getIdentifier(name, "layout", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    protected int resolveStringId(String name) {
        int id = 0;
        try {
            id = getResources().getIdentifier(name, "string", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    protected int resolveColorId(String name) {
        int id = 0;
        try {
            id = getResources().getIdentifier(name, "color", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public int resolveViewId(String name) {
        int id = 0;
        try {
            id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the private child fragment manager via reflection
        try {
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);

        } catch (NoSuchFieldException e) {
            // Both reflection failures are rethrown unchecked, so detach fails outright instead of
            // leaving the field as it was.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
