/*
 * On a received broadcast, if a user is stored as authorized, it starts AppService and, when
 * reminders are enabled, rebuilds them through ReminderHelper on a background thread.
 */
package com.ralratra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralratra.helper.ReminderHelper;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.service.AppService;

public class SystemStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(context);
        int authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();

        // A stored user id of 0 is treated as no signed-in user, and nothing is started.
        if (authorizedUserId != 0) {
            (new Thread() {
                public void run() {
                    Intent startAppServiceIntent = new Intent(context, AppService.class);
                    context.startService(startAppServiceIntent);

                    ReminderHelper reminderHelper = ReminderHelper.getInstance(context);
                    if (reminderHelper.isRemindersEnabled()) {
                        reminderHelper.remakeReminders();
                    }
                }
            }).start();
        }
    }
}
