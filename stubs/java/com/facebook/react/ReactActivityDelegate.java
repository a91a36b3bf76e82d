// Stand-in for react-android 0.87.1's ReactActivityDelegate: it passes the activity's lifecycle to
// the application's React host. See ReactActivity.java.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  /**
   * Only fetches the host; React Native's delegate also creates the root view and starts the main
   * component.
   */
  public void onCreate(@Nullable Bundle savedInstanceState) {
    getReactHost();
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onPause() {
    getReactHost().onHostPause(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  public boolean onNewIntent(Intent intent) {
    getReactHost().onNewIntent(intent);
    return true;
  }
}
