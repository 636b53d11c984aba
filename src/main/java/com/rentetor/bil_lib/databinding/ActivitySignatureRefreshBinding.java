/*
 * Binds the views of the signature refresh layout to typed fields so callers can reach them
 * without repeated lookups. inflate builds the layout from its resource and passes the root to
 * bind. bind looks up each child by ID, throws a NullPointerException naming the first required
 * view it cannot find, and otherwise hands every reference to the private constructor. Three
 * fields may be null because bind looks them up without a required check; the rest are guaranteed
 * present once an instance exists.
 */
package com.rentetor.bil_lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentetor.bil_lib.R;

public final class ActivitySignatureRefreshBinding implements ViewBinding {
  /**
   * The inflated root, cast by bind to ConstraintLayout and returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCleanSignature;

  @NonNull
  public final Button btnCompleteSendSignature;

  @NonNull
  public final FrameLayout frameSignature;

  @NonNull
  public final Guideline guidelineDivider;

  @NonNull
  public final ImageView imgIssuer;

  /**
   * Null when the inflated layout has no view with this ID, since bind does not require it; the
   * same holds for textView and txtX.
   */
  @Nullable
  public final LinearLayout rlSignatureButtons;

  /**
   * Typed as plain View, so any view type with this ID satisfies bind.
   */
  @NonNull
  public final View rlSignatureCardInfo;

  @Nullable
  public final TextView textView;

  @NonNull
  public final TextView txtAmount;

  @NonNull
  public final TextView txtAuth;

  @NonNull
  public final TextView txtCardHolder;

  @NonNull
  public final TextView txtMaskedPan;

  @NonNull
  public final TextView txtMsi;

  @NonNull
  public final TextView txtSignAdvice;

  @NonNull
  public final TextView txtTip;

  @Nullable
  public final TextView txtX;

  @NonNull
  public final View view1;

  /**
   * Private so that instances come only from bind, which has already checked every non-null
   * argument.
   */
  private ActivitySignatureRefreshBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnCleanSignature, @NonNull Button btnCompleteSendSignature,
      @NonNull FrameLayout frameSignature, @NonNull Guideline guidelineDivider,
      @NonNull ImageView imgIssuer, @Nullable LinearLayout rlSignatureButtons,
      @NonNull View rlSignatureCardInfo, @Nullable TextView textView, @NonNull TextView txtAmount,
      @NonNull TextView txtAuth, @NonNull TextView txtCardHolder, @NonNull TextView txtMaskedPan,
      @NonNull TextView txtMsi, @NonNull TextView txtSignAdvice, @NonNull TextView txtTip,
      @Nullable TextView txtX, @NonNull View view1) {
    this.rootView = rootView;
    this.btnCleanSignature = btnCleanSignature;
    this.btnCompleteSendSignature = btnCompleteSendSignature;
    this.frameSignature = frameSignature;
    this.guidelineDivider = guidelineDivider;
    this.imgIssuer = imgIssuer;
    this.rlSignatureButtons = rlSignatureButtons;
    this.rlSignatureCardInfo = rlSignatureCardInfo;
    this.textView = textView;
    this.txtAmount = txtAmount;
    this.txtAuth = txtAuth;
    this.txtCardHolder = txtCardHolder;
    this.txtMaskedPan = txtMaskedPan;
    this.txtMsi = txtMsi;
    this.txtSignAdvice = txtSignAdvice;
    this.txtTip = txtTip;
    this.txtX = txtX;
    this.view1 = view1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Satisfies ViewBinding by returning the same root instance that bind received.
    return rootView;
  }

  @NonNull
  public static ActivitySignatureRefreshBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached root with no parent, so the root's layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignatureRefreshBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the root is added afterwards only when asked. So parent
    // must be non-null whenever attachToParent is true, or addView fails on null.
    View root = inflater.inflate(R.layout.activity_signature_refresh, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignatureRefreshBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is reassigned before each required lookup, so after a break it still holds the ID of the
    // missing view, which the code after the block turns into the error message.
    missingId: {
      id = R.id.btnCleanSignature;
      Button btnCleanSignature = ViewBindings.findChildViewById(rootView, id);
      if (btnCleanSignature == null) {
        break missingId;
      }

      id = R.id.btnCompleteSendSignature;
      Button btnCompleteSendSignature = ViewBindings.findChildViewById(rootView, id);
      if (btnCompleteSendSignature == null) {
        break missingId;
      }

      id = R.id.frameSignature;
      FrameLayout frameSignature = ViewBindings.findChildViewById(rootView, id);
      if (frameSignature == null) {
        break missingId;
      }

      id = R.id.guideline_divider;
      Guideline guidelineDivider = ViewBindings.findChildViewById(rootView, id);
      if (guidelineDivider == null) {
        break missingId;
      }

      id = R.id.imgIssuer;
      ImageView imgIssuer = ViewBindings.findChildViewById(rootView, id);
      if (imgIssuer == null) {
        break missingId;
      }

      // Optional lookup with no id assignment and no null check, so a missing view leaves this
      // null without affecting the error report.
      LinearLayout rlSignatureButtons = ViewBindings.findChildViewById(rootView, R.id.rlSignatureButtons);

      id = R.id.rlSignatureCardInfo;
      View rlSignatureCardInfo = ViewBindings.findChildViewById(rootView, id);
      if (rlSignatureCardInfo == null) {
        break missingId;
      }

      TextView textView = ViewBindings.findChildViewById(rootView, R.id.textView);

      id = R.id.txtAmount;
      TextView txtAmount = ViewBindings.findChildViewById(rootView, id);
      if (txtAmount == null) {
        break missingId;
      }

      id = R.id.txtAuth;
      TextView txtAuth = ViewBindings.findChildViewById(rootView, id);
      if (txtAuth == null) {
        break missingId;
      }

      id = R.id.txtCardHolder;
      TextView txtCardHolder = ViewBindings.findChildViewById(rootView, id);
      if (txtCardHolder == null) {
        break missingId;
      }

      id = R.id.txtMaskedPan;
      TextView txtMaskedPan = ViewBindings.findChildViewById(rootView, id);
      if (txtMaskedPan == null) {
        break missingId;
      }

      id = R.id.txtMsi;
      TextView txtMsi = ViewBindings.findChildViewById(rootView, id);
      if (txtMsi == null) {
        break missingId;
      }

      id = R.id.txtSignAdvice;
      TextView txtSignAdvice = ViewBindings.findChildViewById(rootView, id);
      if (txtSignAdvice == null) {
        break missingId;
      }

      id = R.id.txtTip;
      TextView txtTip = ViewBindings.findChildViewById(rootView, id);
      if (txtTip == null) {
        break missingId;
      }

      TextView txtX = ViewBindings.findChildViewById(rootView, R.id.txtX);

      id = R.id.view1;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when all
      // required views were found.
      return new ActivitySignatureRefreshBinding((ConstraintLayout) rootView, btnCleanSignature,
          btnCompleteSendSignature, frameSignature, guidelineDivider, imgIssuer, rlSignatureButtons,
          rlSignatureCardInfo, textView, txtAmount, txtAuth, txtCardHolder, txtMaskedPan, txtMsi,
          txtSignAdvice, txtTip, txtX, view1);
    }
    // Reached only through a break. getResourceName gives the full resource name of the missing
    // ID, and the order of checks above decides which view is reported when several are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
