/*
 * Keeps the auth token, developer flag and test host in private shared preferences. Each getter
 * reads preferences again, so other code sees a change at once.
 */
package storage

import android.content.Context

class CredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    /**
     * Setting null stores no value, and the getter then returns null.
     */
    var token: String?
        get() = preferences.getString("token", null)
        set(value) = preferences.edit().putString("token", value).apply()

    var isDeveloper: Boolean
        get() = preferences.getBoolean("is_developer", false)
        set(value) = preferences.edit().putBoolean("is_developer", value).apply()

    var testHost: String?
        get() = preferences.getString("test_host", null)
        set(value) = preferences.edit().putString("test_host", value).apply()
}
