/*
 * Stand-in for Box's Android login screen (a sign-in service, not rebuilt): the intent to open it.
 */
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OAuthActivity extends Activity {

    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
            boolean allowShowRedirect) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra("client_id", clientId);
        intent.putExtra("client_secret", clientSecret);
        return intent;
    }
}
