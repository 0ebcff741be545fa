/*
 * Stand-in for Box's Android login screen (a sign-in service): the intent to open it,
 * and the screen, which plays a user who signs in and allows access. It opens Box's authorize page
 * (the library's OAuthWebViewData address), takes the code Box sends to the redirect address,
 * trades it for a token at Box's token endpoint (the library's createOAuth) and finishes with
 * RESULT_OK and the token in the "boxAndroidClient_oauth" extra, or RESULT_CANCELED when that fails.
 */
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.authorization.OAuthWebViewData;
import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.net.HttpURLConnection;

public class OAuthActivity extends Activity {

    /** Where Box sends the browser after sign-in; never opened, only its code is read. */
    static final String REDIRECT_URL = "https://localhost/box-oauth";

    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
            boolean allowShowRedirect) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra("client_id", clientId);
        intent.putExtra("client_secret", clientSecret);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String clientId = getIntent().getStringExtra("client_id");
        final String clientSecret = getIntent().getStringExtra("client_secret");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent data = null;
                try {
                    BoxAndroidClient client = new BoxAndroidClient(clientId, clientSecret, null, null, null,
                            new BoxConnectionManagerBuilder().build());
                    OAuthWebViewData page = new OAuthWebViewData(client.getOAuthDataController());
                    page.setRedirectUrl(REDIRECT_URL);
                    HttpURLConnection connection = (HttpURLConnection) page.buildUrl().toURL().openConnection();
                    connection.setInstanceFollowRedirects(false);
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
                    if (code != null) {
                        BoxOAuthToken token = client.getOAuthManager().createOAuth(code, clientId, clientSecret,
                                REDIRECT_URL);
                        data = new Intent().putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(token));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Intent result = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
                        finish();
                    }
                });
            }
        }).start();
    }
}
