/*
 * Stand-in for Google Play services' token service, on top of Android's AccountManager: a token
 * is the auth token the AccountManager holds for the Google account and the scope. An account
 * without one has not granted access yet (UserRecoverableAuthException; the grant screen stores
 * the token with AccountManager.setAuthToken); an unknown account gives GoogleAuthException.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String ACTION_GRANT = "com.google.android.gms.auth.GRANT_ACCESS";
    private static final String KEY_SCOPE = "scope";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesAvailabilityException(status, "GooglePlayServicesNotAvailable", null);
        }
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    throw new UserRecoverableAuthException("NeedPermission", new Intent(ACTION_GRANT)
                            .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                            .putExtra(KEY_SCOPE, scope));
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
