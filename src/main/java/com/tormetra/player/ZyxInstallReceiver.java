/*
 * Handles the result broadcast of the install session committed by ZyxAutoUpdater. When the
 * installer needs confirmation it launches the supplied prompt activity, and for any status other
 * than success it shows a toast with the installer's message or, if that is absent, the numeric
 * status.
 */
package com.tormetra.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class ZyxInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.tormetra.player.UPDATE_RESULT".equals(intent.getAction())) return;
        // A missing status extra defaults to STATUS_FAILURE, so the broadcast is reported as a
        // failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                // The receiver's context is not an activity, so launching the prompt requires
                // FLAG_ACTIVITY_NEW_TASK.
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { context.startActivity(prompt); } catch (Exception ignored) {}
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(context, "Atualização não concluída: " + (msg == null ? status : msg),
                    Toast.LENGTH_LONG).show();
        }
    }
}
