/*
 * Constant keys for shared preference values; FriendsSkiDataFragment reads KEY_ACCOUNT as an
 * Account stored in JSON.
 */
package com.galsabex.ski.constant;

/**
 * 在这里存放 PreferencesHelper.get(this).getString();的 key
 */
public class PreferencesKey {

    public final static String KEY_PASSWORD = "key_password";
    public final static String KEY_ACCOUNT = "key_account";
    public final static String KEY_PHONE = "key_phone";
}
