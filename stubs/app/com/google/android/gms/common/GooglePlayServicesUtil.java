// Stand-in for the Play Services availability check (Play Services is a device program, not
// served here): only the members the app calls. Not the real library.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static final int SUCCESS = 0;

    /** Result code the next checks give; a test may set it to one of Play Services' error codes. */
    public static int availability = SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    /** Missing (1), being updated (18), update required (2) and disabled (3) can be fixed by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 18;
    }
}
