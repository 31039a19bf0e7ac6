/*
 * Handles the notification access dialog's button: it dismisses the dialog, then opens the system
 * notification listener settings with the context captured at construction.
 */
package com.fentavik.autobluetooth;

import android.content.Context;
import android.content.DialogInterface;

class NotificationAccessDialogListener implements DialogInterface.OnClickListener
{
    private final Context context;

    NotificationAccessDialogListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        BluetoothHelper.openNotificationListenerSettings(this.context);
    }
}
