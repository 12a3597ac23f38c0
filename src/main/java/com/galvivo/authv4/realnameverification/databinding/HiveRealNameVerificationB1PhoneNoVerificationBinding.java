/*
 * Gives typed, final references to the twenty-two views of the
 * hive_real_name_verification_b1_phone_no_verification layout. Its views include two text inputs,
 * separate resend, verify, country-code and time-limit text views, and two error-message views.
 * Both inflate overloads inflate the layout and then pass its root to bind. A caller can also call
 * bind directly on a tree inflated some other way. bind checks every id in a fixed order, stops
 * with a NullPointerException naming the first view it cannot find, and otherwise passes all
 * twenty-two views to the private constructor. getRoot returns the top ConstraintLayout, and the
 * object holds no state beyond these references.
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
 * Instances cannot change after construction, since every field is final and assigned once;
 * rebinding a new tree means calling inflate or bind again.
 */
public final class HiveRealNameVerificationB1PhoneNoVerificationBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot; it is the same view bind received, cast to
   * ConstraintLayout.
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
   * An AppCompatTextView, not a button widget, so it takes click listeners and text like the other
   * text fields here.
   */
  @NonNull
  public final AppCompatTextView hiveRealNameVerificationBtnResend;

  /**
   * Typed as AppCompatEditText, like the next field; these are the only two editable views in the
   * binding.
   */
  @NonNull
  public final AppCompatEditText hiveRealNameVerificationButtonInputPhoneNo;

  @NonNull
  public final AppCompatEditText hiveRealNameVerificationButtonInputVerificationCode;

  @NonNull
  public final ConstraintLayout hiveRealNameVerificationCheckLayout;

  /**
   * Also an AppCompatTextView; only the two inputs above are AppCompatEditText.
   */
  @NonNull
  public final AppCompatTextView hiveRealNameVerificationCodeVerifyButton;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationContactCustomerSupport;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationContent;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationCountryCode;

  /**
   * Two separate error-message views are held, each required by bind, so the layout must define
   * both ids even if only one is shown at a time.
   */
  @NonNull
  public final AppCompatTextView hiveRealNameVerificationErrorMessage1;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationErrorMessage2;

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

  /**
   * Required like every other field; a layout lacking this id fails in bind rather than leaving
   * the field null.
   */
  @NonNull
  public final AppCompatTextView hiveRealNameVerificationTimeLimit;

  @NonNull
  public final AppCompatTextView hiveRealNameVerificationTitle;

  /**
   * Private, so the only way to obtain an instance is bind, which has checked every argument
   * against null first.
   */
  private HiveRealNameVerificationB1PhoneNoVerificationBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView hiveRealNameVerificationActiveButton,
      @NonNull ConstraintLayout hiveRealNameVerificationBodyLayout,
      @NonNull AppCompatImageView hiveRealNameVerificationBtnCheck,
      @NonNull AppCompatTextView hiveRealNameVerificationBtnResend,
      @NonNull AppCompatEditText hiveRealNameVerificationButtonInputPhoneNo,
      @NonNull AppCompatEditText hiveRealNameVerificationButtonInputVerificationCode,
      @NonNull ConstraintLayout hiveRealNameVerificationCheckLayout,
      @NonNull AppCompatTextView hiveRealNameVerificationCodeVerifyButton,
      @NonNull AppCompatTextView hiveRealNameVerificationContactCustomerSupport,
      @NonNull AppCompatTextView hiveRealNameVerificationContent,
      @NonNull AppCompatTextView hiveRealNameVerificationCountryCode,
      @NonNull AppCompatTextView hiveRealNameVerificationErrorMessage1,
      @NonNull AppCompatTextView hiveRealNameVerificationErrorMessage2,
      @NonNull AppCompatImageView hiveRealNameVerificationLoading,
      @NonNull ConstraintLayout hiveRealNameVerificationLoadingLayout,
      @NonNull ConstraintLayout hiveRealNameVerificationMain,
      @NonNull AppCompatImageView hiveRealNameVerificationOval,
      @NonNull NestedScrollView hiveRealNameVerificationScroll,
      @NonNull AppCompatTextView hiveRealNameVerificationSubInfoTitle,
      @NonNull AppCompatTextView hiveRealNameVerificationSubTitle,
      @NonNull AppCompatTextView hiveRealNameVerificationTimeLimit,
      @NonNull AppCompatTextView hiveRealNameVerificationTitle) {
    this.rootView = rootView;
    this.hiveRealNameVerificationActiveButton = hiveRealNameVerificationActiveButton;
    this.hiveRealNameVerificationBodyLayout = hiveRealNameVerificationBodyLayout;
    this.hiveRealNameVerificationBtnCheck = hiveRealNameVerificationBtnCheck;
    this.hiveRealNameVerificationBtnResend = hiveRealNameVerificationBtnResend;
    this.hiveRealNameVerificationButtonInputPhoneNo = hiveRealNameVerificationButtonInputPhoneNo;
    this.hiveRealNameVerificationButtonInputVerificationCode = hiveRealNameVerificationButtonInputVerificationCode;
    this.hiveRealNameVerificationCheckLayout = hiveRealNameVerificationCheckLayout;
    this.hiveRealNameVerificationCodeVerifyButton = hiveRealNameVerificationCodeVerifyButton;
    this.hiveRealNameVerificationContactCustomerSupport = hiveRealNameVerificationContactCustomerSupport;
    this.hiveRealNameVerificationContent = hiveRealNameVerificationContent;
    this.hiveRealNameVerificationCountryCode = hiveRealNameVerificationCountryCode;
    this.hiveRealNameVerificationErrorMessage1 = hiveRealNameVerificationErrorMessage1;
    this.hiveRealNameVerificationErrorMessage2 = hiveRealNameVerificationErrorMessage2;
    this.hiveRealNameVerificationLoading = hiveRealNameVerificationLoading;
    this.hiveRealNameVerificationLoadingLayout = hiveRealNameVerificationLoadingLayout;
    this.hiveRealNameVerificationMain = hiveRealNameVerificationMain;
    this.hiveRealNameVerificationOval = hiveRealNameVerificationOval;
    this.hiveRealNameVerificationScroll = hiveRealNameVerificationScroll;
    this.hiveRealNameVerificationSubInfoTitle = hiveRealNameVerificationSubInfoTitle;
    this.hiveRealNameVerificationSubTitle = hiveRealNameVerificationSubTitle;
    this.hiveRealNameVerificationTimeLimit = hiveRealNameVerificationTimeLimit;
    this.hiveRealNameVerificationTitle = hiveRealNameVerificationTitle;
  }

  /**
   * Returns the stored root with the narrower ConstraintLayout type in place of the View declared
   * by ViewBinding.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is left
   * unattached.
   */
  @NonNull
  public static HiveRealNameVerificationB1PhoneNoVerificationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HiveRealNameVerificationB1PhoneNoVerificationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only so it can create matching layout parameters;
    // passing false keeps the inflater from attaching, and the lines below attach when asked.
    View root = inflater.inflate(R.layout.hive_real_name_verification_b1_phone_no_verification, parent, false);
    // Calling with attachToParent true and a null parent makes the addView call throw
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the attach, so when a view is missing the root has already been added
    // to parent before the exception leaves this method.
    return bind(root);
  }

  /**
   * Takes a root from any source; lookups proceed in one fixed order and end at the first missing
   * id, so a tree lacking several views reports only the earliest in that order.
   */
  @NonNull
  public static HiveRealNameVerificationB1PhoneNoVerificationBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // Success returns from within this labelled block; falling past it is possible only by a
    // break, and id then holds the id of the view that was not found.
    missingId: {
      id = R.id.hive_real_name_verification_active_button;
      // findChildViewById searches below rootView, not the root itself; assigning into a typed
      // local means a view with this id but a different class fails with ClassCastException.
      AppCompatTextView hiveRealNameVerificationActiveButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationActiveButton == null) {
        break missingId;
      }

      // Example: if active_button is found but body_layout is not, id is set here to body_layout's
      // id, the lookup returns null, and the break takes that id to the error message.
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

      id = R.id.hive_real_name_verification_btn_resend;
      AppCompatTextView hiveRealNameVerificationBtnResend = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationBtnResend == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_button_input_phone_no;
      AppCompatEditText hiveRealNameVerificationButtonInputPhoneNo = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationButtonInputPhoneNo == null) {
        break missingId;
      }

      // Both inputs must be present: a layout with the phone input but not this one still fails
      // here, after the earlier checks have passed.
      id = R.id.hive_real_name_verification_button_input_verification_code;
      AppCompatEditText hiveRealNameVerificationButtonInputVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationButtonInputVerificationCode == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_check_layout;
      ConstraintLayout hiveRealNameVerificationCheckLayout = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationCheckLayout == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_code_verify_button;
      AppCompatTextView hiveRealNameVerificationCodeVerifyButton = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationCodeVerifyButton == null) {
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

      id = R.id.hive_real_name_verification_country_code;
      AppCompatTextView hiveRealNameVerificationCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationCountryCode == null) {
        break missingId;
      }

      // The two error-message ids are checked one after the other, so if both are absent the
      // message names error_message1.
      id = R.id.hive_real_name_verification_error_message1;
      AppCompatTextView hiveRealNameVerificationErrorMessage1 = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationErrorMessage1 == null) {
        break missingId;
      }

      id = R.id.hive_real_name_verification_error_message2;
      AppCompatTextView hiveRealNameVerificationErrorMessage2 = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationErrorMessage2 == null) {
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

      id = R.id.hive_real_name_verification_time_limit;
      AppCompatTextView hiveRealNameVerificationTimeLimit = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationTimeLimit == null) {
        break missingId;
      }

      // Final check; getting past it means all twenty-two views were found and the holder can be
      // built.
      id = R.id.hive_real_name_verification_title;
      AppCompatTextView hiveRealNameVerificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (hiveRealNameVerificationTitle == null) {
        break missingId;
      }

      // Casting rootView requires the layout's top view to be a ConstraintLayout; a different root
      // type throws ClassCastException here, even though every lookup succeeded.
      return new HiveRealNameVerificationB1PhoneNoVerificationBinding((ConstraintLayout) rootView,
          hiveRealNameVerificationActiveButton, hiveRealNameVerificationBodyLayout,
          hiveRealNameVerificationBtnCheck, hiveRealNameVerificationBtnResend,
          hiveRealNameVerificationButtonInputPhoneNo,
          hiveRealNameVerificationButtonInputVerificationCode,
          hiveRealNameVerificationCheckLayout, hiveRealNameVerificationCodeVerifyButton,
          hiveRealNameVerificationContactCustomerSupport, hiveRealNameVerificationContent,
          hiveRealNameVerificationCountryCode, hiveRealNameVerificationErrorMessage1,
          hiveRealNameVerificationErrorMessage2, hiveRealNameVerificationLoading,
          hiveRealNameVerificationLoadingLayout, hiveRealNameVerificationMain,
          hiveRealNameVerificationOval, hiveRealNameVerificationScroll,
          hiveRealNameVerificationSubInfoTitle, hiveRealNameVerificationSubTitle,
          hiveRealNameVerificationTimeLimit, hiveRealNameVerificationTitle);
    }
    // getResourceName yields the package:type/entry form, so a missing time-limit view is reported
    // by a name ending in id/hive_real_name_verification_time_limit.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix and that name; the exception is unchecked, so neither
    // bind nor inflate declares it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
