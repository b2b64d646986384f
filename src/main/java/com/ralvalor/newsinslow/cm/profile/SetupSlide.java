/*
 * Base page of the setup wizard, which ProfileActivity also uses on its own. Inside SetupActivity
 * only a frame is shown at first, and the page's own layout is inflated separately and held in
 * content. loadContent puts that layout into the frame once the slide before is no longer loading,
 * then binds views and runs initView. Outside the wizard the layout is built directly and initView
 * runs at once.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.github.paolorotolo.appintro.ISlideSelectionListener;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.application.NisApplication;
import com.ralvalor.newsinslow.application.NisFragment;
import com.ralvalor.newsinslow.cm.Cm;
import com.ralvalor.newsinslow.common.TooltipView;
import com.ralvalor.newsinslow.common.Utilities;

import icepick.State;

import java.util.HashMap;
import java.util.Random;

@SuppressWarnings({"unused", "WeakerAccess", "unchecked"})
public class SetupSlide extends NisFragment
        implements ISlidePolicy, ISlideSelectionListener {
    private static final int colors[] = {0xFF006699, 0xFF349400, 0xFF944300};
    @State
    int layoutResId;
    // -1 means no colour chosen yet; 0 means no background is set.
    @State
    int color = -1;
    @State
    int index;
    // Saved so that, after recreation, a slide that had already shown its content loads it again
    // at once.
    @State
    boolean loaded = false;
    Cm cm;
    // Not saved; isLoading in SetupActivity reads it to make the next slide wait.
    boolean loading = false;
    private View content;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NisApplication application = (NisApplication) getContext().getApplicationContext();
        cm = application.cm;
        // Only -1 gets a random colour, so a colour set before onCreate, such as ProfileActivity's
        // 0, is kept.
        if (color == -1) {
            color = randomColor();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = createView(inflater, container, layoutResId);
        if (color != 0) {
            view.setBackgroundColor(color);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Outside the wizard the layout is already in place, so it is set up now. Inside, the
        // content waits unless the slide before is done or this slide had loaded before
        // recreation.
        if (!isSetup()) {
            initView();
        } else if (isPreviousSlideLoaded() || (savedInstanceState != null && loaded)) {
            loadContent();
        }
    }

    @Override
    public boolean isPolicyRespected() {
        // AppIntro keeps the user on this slide while the one before it is still loading.
        return isPreviousSlideLoaded();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {

    }

    @Override
    public void onSlideSelected() {
        // Marks the shown slide as loading, so a following slide the pager has already built holds
        // its content until this one is left.
        loading = true;
    }

    @Override
    public void onSlideDeselected() {
        loading = false;
        if (getActivity() != null) {
            getSetupActivity().endLoading();
        }
    }

    // True outside the wizard or when detached. For the first slide, index - 1 is -1, which
    // isLoading treats as not loading.
    boolean isPreviousSlideLoaded() {
        return !isSetup() || getActivity() == null || !getSetupActivity().isLoading(index - 1);
    }

    void loadContent() {
        View view = getView();
        // content is cleared after use, so a second call does nothing until createView inflates it
        // again.
        if (isSetup() && view != null && content != null) {
            ViewGroup container = (ViewGroup) view.findViewById(R.id.container);
            container.removeAllViews();
            container.addView(content);
            // Views are bound only now, once the page layout is part of the view tree.
            initButterKnife(view);
            initView();
            content = null;
            loaded = true;
        }
    }

    @CallSuper
    void initView() {
        // Fills each TooltipView with the app language and the Cm url for an empty path.
        HashMap<String, String> params = new HashMap<>();
        params.put("language", getApplication().constants.LANGUAGE);
        params.put("local", cm.getUrl(""));
        for (TooltipView view : Utilities.findAllViews((ViewGroup) getView(), TooltipView.class)) {
            view.parse(params);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, int layoutResId) {
        if (isSetup()) {
            // Neither inflation attaches its result. The page uses the frame's container only for
            // its layout parameters and is kept in content rather than added.
            View view = inflater.inflate(R.layout.slide_intro_layout, container, false);
            content = inflater.inflate(layoutResId, (ViewGroup) view.findViewById(R.id.container), false);
            return view;
        }
        return super.createView(inflater, container, layoutResId);
    }

    void goBack() {
        // Returns the pager to this slide, which is needed because swiping back is locked.
        if (isSetup()) {
            getSetupActivity().slide(index);
        }
    }

    boolean isSetup() {
        return getActivity() instanceof SetupActivity;
    }

    SetupActivity getSetupActivity() {
        return (SetupActivity) getActivity();
    }

    public static SetupSlide newInstance(int layoutResId) {
        return initInstance(new SetupSlide(), layoutResId);
    }

    static SetupSlide initInstance(SetupSlide pageFragment, int layoutResId) {
        pageFragment.layoutResId = layoutResId;
        return pageFragment;
    }

    private static int randomColor() {
        Random random = new Random();
        int i = random.nextInt(colors.length);
        return colors[i];
    }
}
