/*
 * Wires SetupSlideProfile's fields to views found in the source view and routes every spinner
 * selection to target.update. unbind reverses this, nulling the fields and removing the spinner
 * listener.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class SetupSlideProfile_ViewBinding<T extends SetupSlideProfile> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the listener after target.languagesSpinner has been nulled.
   */
  private View spinnerView;

  @UiThread
  public SetupSlideProfile_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Looked up once with findRequiredView because the same view serves both the field and the
    // listener.
    view = Utils.findRequiredView(source, R.id.language_spinner, "field 'languagesSpinner' and method 'update'");
    target.languagesSpinner = Utils.castView(view, R.id.language_spinner, "field 'languagesSpinner'", Spinner.class);
    spinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(
        AdapterView<?> p0,
        View p1,
        int p2,
        long p3
      ) {
        // Position and id are ignored; update reads the selection from the spinner itself.
        target.update();
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    target.ratingListening = Utils.findRequiredViewAsType(source, R.id.rating_listening, "field 'ratingListening'", RatingBar.class);
    target.ratingReading = Utils.findRequiredViewAsType(source, R.id.rating_reading, "field 'ratingReading'", RatingBar.class);
    target.ratingSpeaking = Utils.findRequiredViewAsType(source, R.id.rating_speaking, "field 'ratingSpeaking'", RatingBar.class);
    target.tableRating = Utils.findRequiredView(source, R.id.table_rating, "field 'tableRating'");
    target.rateYour = Utils.findRequiredViewAsType(source, R.id.rate_your, "field 'rateYour'", TextView.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // Repeat unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.languagesSpinner = null;
    target.ratingListening = null;
    target.ratingReading = null;
    target.ratingSpeaking = null;
    target.tableRating = null;
    target.rateYour = null;

    ((AdapterView<?>) spinnerView).setOnItemSelectedListener(null);
    spinnerView = null;

    this.target = null;
  }
}
