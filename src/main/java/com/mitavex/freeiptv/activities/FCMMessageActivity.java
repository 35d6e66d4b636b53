/*
 * Shows a screen whose only work, on creation, is inflating the activity_fcmmessage layout.
 */
package com.mitavex.freeiptv.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mitavex.freeiptv.R;

public class FCMMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcmmessage);
    }
}
