package com.dordano.accountsdk.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordano.accountsdk.R;

/**
 * A screen under a title bar: the title is title(), the back control goes back as the back key
 * does, and the "save" control stays hidden until a screen shows it.
 */
public abstract class TitleBarActivity extends BaseActivity {

    protected abstract String title();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and back views must exist once super.onCreate returns, or findViewById yields
        // null below.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.title)).setText(title());
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the back key, so a screen's onBackPressed also governs this control.
                onBackPressed();
            }
        });
    }
}
