/*
 * Shows the activity_loader layout and has no logic beyond inflating it in onCreate.
 */
package com.mitavex.freeiptv.tv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mitavex.freeiptv.R;

public class LoaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);
    }
}
