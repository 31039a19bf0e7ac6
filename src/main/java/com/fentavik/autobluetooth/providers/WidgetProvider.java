/*
 * Draws the home-screen widget from the saved application-enabled preference, and makes a tap on
 * it start WidgetService. Both onEnabled and onUpdate go through updateWidget. It rebuilds the
 * whole RemoteViews each time instead of patching it, so every redraw shows the current
 * preference.
 */
package com.fentavik.autobluetooth.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.WidgetService;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        Log.d("WidgetProvider", "onEnabled");
        super.onEnabled(context);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Passing null makes updateWidget look the widget ids up itself, since onEnabled is not
        // given any.
        updateWidget(context, mgr, null);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WidgetProvider", "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidget(context, appWidgetManager, appWidgetIds);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null) {
            appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    new ComponentName(context, WidgetProvider.class)
            );
        }

        // Each update pushes a fresh layout, so the click intent and all four visibilities must be
        // set on it every time.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every update reuse one PendingIntent for
        // WidgetService instead of creating new ones.
        updateViews.setOnClickPendingIntent(
                R.id.widget_layout,
                PendingIntent.getService(
                        context,
                        0,
                        new Intent(context, WidgetService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        );

        PreferenceStore pStore = new PreferenceStore();
        // A missing preference counts as enabled, the same default the receivers use.
        boolean isEnabled = pStore.getBoolean(
            context,
            context.getResources().getString(R.string.pref_application_enabled),
            true
        );

        // The two pairs exclude each other. Enabled shows the enabled button and green view and
        // hides the disabled button and red view; disabled does the reverse.
        updateViews.setViewVisibility(
            R.id.widgetEnabledButton,
            isEnabled ? View.VISIBLE : View.GONE
        );
        updateViews.setViewVisibility(
            R.id.widgetGreen,
            isEnabled ? View.VISIBLE : View.GONE
        );
        updateViews.setViewVisibility(
            R.id.widgetDisabledButton,
            isEnabled ? View.GONE : View.VISIBLE
        );
        updateViews.setViewVisibility(
            R.id.widgetRed,
            isEnabled ? View.GONE : View.VISIBLE
        );

        // Update widget
        appWidgetManager.updateAppWidget(
            new ComponentName(context, WidgetProvider.class),
            updateViews
        );
    }
}
