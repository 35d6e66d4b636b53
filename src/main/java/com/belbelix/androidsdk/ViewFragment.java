/*
 * Platform fragment that shows a view built elsewhere, returning that same view instance from
 * onCreateView rather than inflating one.
 */
package com.belbelix.androidsdk;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(11)
public class ViewFragment extends Fragment
{
    private View view;

    // Empty constructor so the framework can re-create the fragment
    public ViewFragment() { }

    public static ViewFragment newInstance(View view)
    {
        return new ViewFragment(view);
    }

    /**
     * The view is kept only in a field, not in the arguments. A fragment re-created through the
     * empty constructor returns null from onCreateView and so shows no view.
     */
    public ViewFragment(View view)
    {
        this.view = view;
    }

    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return view;
    }
}
