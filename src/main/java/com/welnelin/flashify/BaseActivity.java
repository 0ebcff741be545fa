/*
 * Every activity that extends this class has App.setupActivity run on it before
 * AppCompatActivity's own onCreate.
 */
package com.welnelin.flashify;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.setupActivity(this);
        super.onCreate(savedInstanceState);
    }

}
