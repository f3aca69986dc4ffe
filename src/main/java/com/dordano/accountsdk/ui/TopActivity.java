package com.dordano.accountsdk.ui;

import android.support.v4.app.FragmentActivity;

/**
 * The root of the account screens.
 */
public abstract class TopActivity extends FragmentActivity {
}
