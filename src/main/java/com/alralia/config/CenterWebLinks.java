/*
 * Opens a center's website in the browser through an ACTION_VIEW intent, but only when the
 * installation cached in AppState.installationIdCache is one of six known codes; the page opened
 * is chosen by the centerId argument, not by the cached code. isSpecialCenter is a separate check
 * of a code against a fixed set of four.
 */
package com.alralia.config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CenterWebLinks {

    public static void openCenterWebsite(Context context, int centerId){

        if (isCurrentCenter(86)
                || isCurrentCenter(123)
                || isCurrentCenter(369)
                || isCurrentCenter(441)
                || isCurrentCenter(5001)
                || isCurrentCenter(5103)) {

            String url = null;
            // For example, with the cache at 123 and centerId 441 the fourth site opens; a
            // centerId outside these six cases leaves url null and nothing starts.
            switch (centerId) {
                case 86:
                    url = "http://www.site-a.example/";
                    break;
                case 123:
                    url = "http://www.site-b.example/";
                    break;
                case 369:
                    url = "http://www.site-c.example/";
                    break;
                case 441:
                    url = "http://www.site-d.example/";
                    break;
                case 5001:
                    url = "http://www.site-e.example/";
                    break;
                case 5103:
                    url = "http://www.site-f.example/";
                    break;
            }

            if (url != null) {
                Intent openSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(openSiteIntent);
            }
        }
    }

    public static boolean isSpecialCenter(int code){
        return code == 5212 ||
                code == 5242 ||
                code == 9212 ||
                code == 9242;
    }
    /**
     * Reads the copy refreshed by AppState.init, not the live installationId.
     */
    private static boolean isCurrentCenter(int code){
        return AppState.installationIdCache == code;
    }
}
