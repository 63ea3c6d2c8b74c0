/*
 * Binds LoginActivity's view fields to views found by id and clears them again. Each lookup goes
 * through Utils.findRequiredView or findRequiredViewAsType, with the field name passed in for its
 * error. unbind sets every field to null, and a second call throws.
 */
package com.zalvono.livecam.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;
import com.zalvono.sylib.uiguideline.widget.LoginLayout;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Searches the window's decor view, so the layout must already be set; initView calls
    // setContentView before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.mLoginLayout = Utils.findRequiredViewAsType(source, R.id.login_layout, "field 'mLoginLayout'", LoginLayout.class);
    target.mEditAddr = Utils.findRequiredViewAsType(source, R.id.LoginPage_Edit_Address, "field 'mEditAddr'", EditText.class);
    target.mEditAccount = Utils.findRequiredViewAsType(source, R.id.LoginPage_Edit_Account, "field 'mEditAccount'", EditText.class);
    target.mEditPasswd = Utils.findRequiredViewAsType(source, R.id.LoginPage_Edit_Password, "field 'mEditPasswd'", EditText.class);
    target.mChkBoxHttps = Utils.findRequiredViewAsType(source, R.id.login_field_https_checkbox, "field 'mChkBoxHttps'", CheckBox.class);
    target.mVerifyCerLayout = Utils.findRequiredViewAsType(source, R.id.LoginPage_Layout_Verify_Cer, "field 'mVerifyCerLayout'", LinearLayout.class);
    target.mChkBoxVerifyCer = Utils.findRequiredViewAsType(source, R.id.LoginPage_ChkBox_Verify_Cer, "field 'mChkBoxVerifyCer'", CheckBox.class);
    target.mLoginBtn = Utils.findRequiredView(source, R.id.btn_login, "field 'mLoginBtn'");
    target.mSettingBtn = Utils.findRequiredViewAsType(source, R.id.login_setting, "field 'mSettingBtn'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginLayout = null;
    target.mEditAddr = null;
    target.mEditAccount = null;
    target.mEditPasswd = null;
    target.mChkBoxHttps = null;
    target.mVerifyCerLayout = null;
    target.mChkBoxVerifyCer = null;
    target.mLoginBtn = null;
    target.mSettingBtn = null;
  }
}
