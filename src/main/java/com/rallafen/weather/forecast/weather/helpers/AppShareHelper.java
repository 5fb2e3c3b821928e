/*
 * Opens store pages for rating this app, for the developer's catalog and for another app, and
 * shares this app's store link. Each store action first tries the market: scheme so an installed
 * store app opens, and retries the same intent with a web address when no activity handles that
 * scheme. Sharing asks the package manager, for each of a fixed set of name fragments, for a
 * matching share target, and offers all matches together in one chooser.
 */
package com.rallafen.weather.forecast.weather.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppShareHelper {
    public static void rateApp(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the call work from any Context, including one that is not an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            i.setData(Uri.parse("market://details?id=com.ombre.forecast"));
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ombre.forecast"));
                context.startActivity(i);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same market-then-web pattern as rateApp, aimed at the developer's page.
     */
    public static void openDeveloperPage(Context context) {
        Intent intentMarket = new Intent(Intent.ACTION_VIEW);
        intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intentMarket.setData(Uri.parse("market://developer?id=Sample+Apps+Studio"));
            context.startActivity(intentMarket);
        } catch (ActivityNotFoundException e) {
            try {
                intentMarket.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Apps+Studio"));
                context.startActivity(intentMarket);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same pattern again, for another app's listing.
     */
    public static void openOtherApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            intent.setData(Uri.parse("market://details?id=com.realtimeforecastpro.weather"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.realtimeforecastpro.weather"));
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    public static void shareApp(Context context) {
        if (null == context) {
            return;
        }

        List<Intent> targetedShareIntents = new ArrayList<>();
        // Each fragment yields at most one targeted intent; fragments with no installed match are
        // dropped, so the chooser can hold fewer entries, and nothing opens when none match.
        String[] socialNames = { "facebook", "twitter", "plus", "line", "zalo", "gmail" };

        for (String name : socialNames) {
            Intent app = buildShareIntent(context, name);
            if (app != null) {
                targetedShareIntents.add(app);
            }
        }

        if (!targetedShareIntents.isEmpty()) {
            try {
                // The chooser needs one base intent, so the first match is removed from the list
                // and the rest go in as initial intents; e.g. three matches give one base plus two
                // extra entries.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                context.startActivity(chooserIntent);
            } catch (Exception ignored) {
            }
        }
    }

    private static Intent buildShareIntent(Context context, String shareApp) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (shareApp.equals("gmail")) {
            // The mail fragment is queried with a wildcard MIME type and all others with plain
            // text, which changes which activities the query returns.
            shareIntent.setType("*/*");
        } else {
            shareIntent.setType("text/plain");
        }

        PackageManager matcher = context.getPackageManager();
        List<ResolveInfo> resInfo = matcher.queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // Case-insensitive substring match on the package or activity class name; the
                // first resolved activity that matches wins and the intent is pinned to its
                // package.
                if (activityInfo.packageName.toLowerCase().contains(shareApp) ||
                        activityInfo.name.toLowerCase().contains(shareApp)) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.ombre.forecast");
                    shareIntent.setPackage(activityInfo.packageName);
                    return shareIntent;
                }
            }

            return null;
        }

        return null;
    }
}
