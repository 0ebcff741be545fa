/*
 * Stand-in for Google Play services' account picker (a sign-in service). The intent
 * asks for an account; the picker answers RESULT_OK with AccountManager.KEY_ACCOUNT_NAME.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {

    /**
     * Only account types and the selected account are kept; Play services uses every argument.
     */
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        if (selectedAccount != null) {
            intent.putExtra("selectedAccount", selectedAccount);
        }
        return intent;
    }
}
