/*
 * Returns the Dropbox account manager built from App.context and two string resources; App.context
 * must be set before the first call.
 */
package com.welnelin.flashify.sync.dropbox;

import com.welnelin.flashify.App;
import com.welnelin.flashify.R;
import com.dropbox.sync.android.DbxAccountManager;

public final class DropboxAccounts {

    public static DbxAccountManager getAccountManager()
    {
        return DbxAccountManager.getInstance(App.context,
                App.context.getString(R.string.chaveschluessel),
                App.context.getString(R.string.segredogeheimniss));
    }

}
