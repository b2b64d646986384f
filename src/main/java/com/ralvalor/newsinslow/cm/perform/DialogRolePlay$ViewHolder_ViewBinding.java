/*
 * Binds the child views of one role-play transcript row into a DialogRolePlay.ViewHolder. Each
 * field is looked up by view id in the inflated row. unbind clears those fields and then the
 * binding's own reference to the holder.
 */
package com.ralvalor.newsinslow.cm.perform;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvalor.newsinslow.R;

public class DialogRolePlay$ViewHolder_ViewBinding<T extends DialogRolePlay.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public DialogRolePlay$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // If an id is missing, the lookup fails at once. The quoted field name is used only in that
    // error message.
    target.host = Utils.findRequiredViewAsType(source, R.id.name, "field 'host'", TextView.class);
    target.line = Utils.findRequiredViewAsType(source, R.id.text, "field 'line'", TooltipTextView.class);
    target.avatarWrapper = Utils.findRequiredView(source, R.id.avatar_container, "field 'avatarWrapper'");
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    target.avatarText = Utils.findRequiredViewAsType(source, R.id.avatar_text, "field 'avatarText'", TextView.class);
    target.avatarQuotes = Utils.findRequiredViewAsType(source, R.id.avatar_quotes, "field 'avatarQuotes'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails here because this.target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.host = null;
    target.line = null;
    target.avatarWrapper = null;
    target.avatar = null;
    target.avatarText = null;
    target.avatarQuotes = null;

    this.target = null;
  }
}
