/*
 * Dialog counterpart of NisFragment. @State fields go through Icepick in onCreate and
 * onSaveInstanceState, and subclasses inflate and bind their layout with createView.
 */
package com.ralvalor.newsinslow.application;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import icepick.Icepick;

/**
 * Base dialog: restores and saves its @State fields and binds views with createView.
 */
public class NisDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super, so subclasses that call super.onCreate first see restored fields.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    public NisApplication getApplication() {
        // requireContext throws IllegalStateException when the dialog is not attached.
        return (NisApplication) requireContext().getApplicationContext();
    }

    protected View createView(LayoutInflater inflater, ViewGroup container, int layoutResId) {
        // Not attached to container, because the fragment manager adds the returned view.
        View view = inflater.inflate(layoutResId, container, false);
        ButterKnife.bind(this, view);
        return view;
    }
}
