/*
 * Closes itself as soon as it is created, so it never shows anything.
 */
package com.miraren.kdovp.preference;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes itself immediately.
 */
public class ManageSpaceActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.finish();
  }
}
