/*
 * Gives typed, final references to the seventeen views of the
 * hive_real_name_verification_a1_name_verification layout. A caller either inflates the layout
 * through one of the two inflate overloads, which both end in bind, or passes an already inflated
 * root straight to bind. bind looks up every view by id in a fixed order and throws a
 * NullPointerException naming the first one that is absent. If all are found, it builds the holder
 * through the private constructor, and getRoot then hands back the top ConstraintLayout to place
 * on screen. The object keeps only these references and no other state.
 */
package com.galvivo.authv4.realnameverification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.authv4.realnameverification.R;

/**
 * Every field is final and set once in the constructor, so a binding keeps pointing at the views
 * found when it was bound; a fresh view tree needs a fresh inflate or bind.
 */
public final class HiveRealNameVerificationA1NameVerificationBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind stores the same object it was given, after casting it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationActiveButton;

  @NonNull
  public final ConstraintLayout hiveRealNameVerificationBodyLayout;

  @NonNull
  public final AppCompatImageView hiveRealNameVerificationBtnCheck;

  /**
   * Typed as AppCompatEditText, as is the next field, so these two take typed input, while the
   * other text fields are AppCompatTextView.
   */
  @NonNull
  public final AppCompatEditText hiveRealNameVerificationButtonInputIdNo;

  @NonNull
  public final AppCompatEditText hiveRealNameVerificationButtonInputName;

  @NonNull
  public final ConstraintLayout hiveRealNameVerificationCheckLayout;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationContactCustomerSupport;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationContent;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationErrorMessage;

  @NonNull
  public final AppCompatImageView hiveRealNameVerificationLoading;

  @NonNull
  public final ConstraintLayout hiveRealNameVerificationLoadingLayout;

  @NonNull
  public final ConstraintLayout hiveRealNameVerificationMain;

  @NonNull
  public final AppCompatImageView hiveRealNameVerificationOval;

  @NonNull
  public final NestedScrollView hiveRealNameVerificationScroll;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationSubInfoTitle;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationSubTitle;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationTitle;

  /**
   * Private, so instances come only from bind, which has already checked each argument against
   * null before it reaches here.
   */
  private HiveRealNameVerificationA1NameVerificationBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView hiveRealNameVerificationActiveButton,
      @NonNull ConstraintLayout hiveRealNameVerificationBodyLayout,
      @NonNull AppCompatImageView hiveRealNameVerificationBtnCheck,
      @NonNull AppCompatEditText hiveRealNameVerificationButtonInputIdNo,
      @NonNull AppCompatEditText hiveRealNameVerificationButtonInputName,
      @NonNull ConstraintLayout hiveRealNameVerificationCheckLayout,
      @NonNull AppCompatTextView hiveRealNameVerificationContactCustomerSupport,
      @NonNull AppCompatTextView hiveRealNameVerificationContent,
      @NonNull AppCompatTextView hiveRealNameVerificationErrorMessage,
      @NonNull AppCompatImageView hiveRealNameVerificationLoading,
      @NonNull ConstraintLayout hiveRealNameVerificationLoadingLayout,
      @NonNull ConstraintLayout hiveRealNameVerificationMain,
      @NonNull AppCompatImageView hiveRealNameVerificationOval,
      @NonNull NestedScrollView hiveRealNameVerificationScroll,
      @NonNull AppCompatTextView hiveRealNameVerificationSubInfoTitle,
      @NonNull AppCompatTextView hiveRealNameVerificationSubTitle,
      @NonNull AppCompatTextView hiveRealNameVerificationTitle) {
    this.rootView = rootView;
    this.hiveRealNameVerificationActiveButton = hiveRealNameVerificationActiveButton;
    this.hiveRealNameVerificationBodyLayout = hiveRealNameVerificationBodyLayout;
    this.hiveRealNameVerificationBtnCheck = hiveRealNameVerificationBtnCheck;
    this.hiveRealNameVerificationButtonInputIdNo = hiveRealNameVerificationButtonInputIdNo;
    this.hiveRealNameVerificationButtonInputName = hiveRealNameVerificationButtonInputName;
    this.hiveRealNameVerificationCheckLayout = hiveRealNameVerificationCheckLayout;
    this.hiveRealNameVerificationContactCustomerSupport = hiveRealNameVerificationContactCustomerSupport;
    this.hiveRealNameVerificationContent = hiveRealNameVerificationContent;
    this.hiveRealNameVerificationErrorMessage = hiveRealNameVerificationErrorMessage;
    this.hiveRealNameVerificationLoading = hiveRealNameVerificationLoading;
    this.hiveRealNameVerificationLoadingLayout = hiveRealNameVerificationLoadingLayout;
    this.hiveRealNameVerificationMain = hiveRealNameVerificationMain;
    this.hiveRealNameVerificationOval = hiveRealNameVerificationOval;
    this.hiveRealNameVerificationScroll = hiveRealNameVerificationScroll;
    this.hiveRealNameVerificationSubInfoTitle = hiveRealNameVerificationSubInfoTitle;
    this.hiveRealNameVerificationSubTitle = hiveRealNameVerificationSubTitle;
    this.hiveRealNameVerificationTitle = hiveRealNameVerificationTitle;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to ConstraintLayout, so callers can use
   * layout-specific calls without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflater has no container to resolve the root's layout parameters
   * against; the result is not attached anywhere.
   */
  @NonNull
  public static HiveRealNameVerificationA1NameVerificationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveRealNameVerificationA1NameVerificationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the inflater the parent but false for attaching lets it build layout parameters that
    // suit the parent type, while the attach itself is left to the lines below.
    View root = inflater.inflate(R.layout.hive_real_name_verification_a1_name_verification, parent, false);
    // attachToParent true requires a non-null parent; with a null parent the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after the attach, so if one fails the root stays added to parent while the
    // exception propagates.
    return bind(root);
  }

  /**
   * Accepts any view tree that holds these ids, including one inflated elsewhere; because the
   * checks stop at the first null, only one missing id is reported even when several are absent.
   */
  @NonNull
  public static HiveRealNameVerificationA1NameVerificationBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // A full run returns from inside this labelled block, so the code after it is reached only
    // through a break, with id still holding the id that failed.
    missingId: {
      id = R.id.hive_real_name_verification_active_button;
      // findChildViewById searches the children of rootView and their descendants; the result is
      // assigned to a typed local, so a view with this id but another class throws
      // ClassCastException rather than giving null.
      AppCompatTextView hiveRealNameVerificationActiveButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationActiveButton == null) {
        break missingId;
      }

      // Example: with active_button present and body_layout absent, the first check passes, id is
      // overwritten here with body_layout's id, the lookup returns null, and the break carries
      // that id to the message below.
      id = R.id.hive_real_name_verification_body_layout;
      ConstraintLayout hiveRealNameVerificationBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationBodyLayout == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_btn_check;
      AppCompatImageView hiveRealNameVerificationBtnCheck = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationBtnCheck == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_button_input_id_no;
      AppCompatEditText hiveRealNameVerificationButtonInputIdNo = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationButtonInputIdNo == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_button_input_name;
      AppCompatEditText hiveRealNameVerificationButtonInputName = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationButtonInputName == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_check_layout;
      ConstraintLayout hiveRealNameVerificationCheckLayout = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationCheckLayout == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_contact_customer_support;
      AppCompatTextView hiveRealNameVerificationContactCustomerSupport = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationContactCustomerSupport == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_content;
      AppCompatTextView hiveRealNameVerificationContent = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationContent == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_error_message;
      AppCompatTextView hiveRealNameVerificationErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationErrorMessage == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_loading;
      AppCompatImageView hiveRealNameVerificationLoading = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationLoading == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_loading_layout;
      ConstraintLayout hiveRealNameVerificationLoadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationLoadingLayout == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_main;
      ConstraintLayout hiveRealNameVerificationMain = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationMain == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_oval;
      AppCompatImageView hiveRealNameVerificationOval = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationOval == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_scroll;
      NestedScrollView hiveRealNameVerificationScroll = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationScroll == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_sub_info_title;
      AppCompatTextView hiveRealNameVerificationSubInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationSubInfoTitle == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_sub_title;
      AppCompatTextView hiveRealNameVerificationSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationSubTitle == null) {
        break missingId;
      }

      // Last of the seventeen checks; getting past it means every required view was found.
      id = R.id.hive_real_name_verification_title;
      AppCompatTextView hiveRealNameVerificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationTitle == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a ConstraintLayout; otherwise
      // ClassCastException is thrown here, after all lookups have already succeeded.
      return new HiveRealNameVerificationA1NameVerificationBinding((ConstraintLayout) rootView,
          hiveRealNameVerificationActiveButton, hiveRealNameVerificationBodyLayout,
          hiveRealNameVerificationBtnCheck, hiveRealNameVerificationButtonInputIdNo,
          hiveRealNameVerificationButtonInputName, hiveRealNameVerificationCheckLayout,
          hiveRealNameVerificationContactCustomerSupport, hiveRealNameVerificationContent,
          hiveRealNameVerificationErrorMessage, hiveRealNameVerificationLoading,
          hiveRealNameVerificationLoadingLayout, hiveRealNameVerificationMain,
          hiveRealNameVerificationOval, hiveRealNameVerificationScroll,
          hiveRealNameVerificationSubInfoTitle, hiveRealNameVerificationSubTitle,
          hiveRealNameVerificationTitle);
    }
    // getResourceName returns the full package:type/entry form, so a missing title gives a name
    // ending in id/hive_real_name_verification_title.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that resource name; being unchecked, the
    // exception needs no throws clause on bind or on either inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
