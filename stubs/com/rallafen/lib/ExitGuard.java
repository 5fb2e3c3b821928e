/*
 * Stand-in for the exit guard of the unpublished com.rallafen.lib library, written from the app's
 * calls. Exit prompt and feedback mail of the app: handleExit asks a user who leaves, up to a given
 * number of times, to rate the app or to write what could be better; each answer raises the exit
 * request that the caller polls through isExitRequested. sendFeedback opens a mail to the given
 * address with the subject and a hint as body.
 */
package com.rallafen.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ombre.forecast.R;

public class ExitGuard {
    private static final String KEY_PROMPT_COUNT = "PROMPT_COUNT";
    private static volatile boolean exitRequested = false;

    public static boolean isExitRequested() {
        return exitRequested;
    }

    public static void setExitRequested(boolean requested) {
        exitRequested = requested;
    }

    /**
     * Shows the exit prompt and returns true while it has been shown fewer than maxPrompts times
     * (counted in the preferences named tag); otherwise returns false and leaves the exit to the
     * caller. Cancelling the prompt keeps the app open.
     */
    public static boolean handleExit(final Activity activity, int maxPrompts, String tag, final String subject) {
        SharedPreferences preferences = activity.getSharedPreferences(tag, Context.MODE_PRIVATE);
        int shown = preferences.getInt(KEY_PROMPT_COUNT, 0);
        if (shown >= maxPrompts) {
            return false;
        }
        preferences.edit().putInt(KEY_PROMPT_COUNT, shown + 1).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_guard_message)
                .setPositiveButton(R.string.exit_guard_rate, (dialog, which) -> {
                    openStorePage(activity);
                    exitRequested = true;
                })
                .setNeutralButton(R.string.exit_guard_feedback, (dialog, which) -> {
                    sendFeedback(activity, "", subject, "");
                    exitRequested = true;
                })
                .setNegativeButton(R.string.exit_guard_exit, (dialog, which) -> exitRequested = true)
                .show();
        return true;
    }

    public static void sendFeedback(Context context, String email, String subject, String hint) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, hint);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
