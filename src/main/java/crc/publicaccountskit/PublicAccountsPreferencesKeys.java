package crc.publicaccountskit;

/**
 * Keys under which PublicAccountsAuthToken keeps the signed-in token in the default
 * SharedPreferences. They must equal the keys used where the token is read elsewhere.
 */
public interface PublicAccountsPreferencesKeys {

    /* Token id of the signed-in account */
    String PREFS_AUTH_TOKEN_KEY = "PublicAcctsAuthToken";

    /* Account id of the signed-in account (an int) */
    String PREFS_ACCOUNT_ID_KEY = "PublicAcctsAccountID";
}
