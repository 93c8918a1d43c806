package com.qualeren.gcmimplementation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

public class MainActivity extends Activity
{
    /**
     * The name of the device's first Google account, or "" when it has none.
     */
    public static String getRegistrationEmail(Context context)
    {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }
}
