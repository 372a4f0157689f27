/*
 * Builds the home-screen widget. For each placed instance it inflates the refuel layout and makes
 * the icon a tap target that opens AddEditCharge with the refuel charge type, in a new task that
 * replaces any task already there.
 */
package it.fenbetra.mycars.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import it.fenbetra.mycars.Activities.AddEditCharge;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.R;

public final class WidgetProvider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The appWidgetIds argument goes unused; every instance of this provider is looked up and
        // refreshed on each update.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

        for (int widgetId : allWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_refuel);

            // Register an onClickListener that opens the refuel charge editor
            Intent intent = new Intent(context, AddEditCharge.class);
            intent.putExtra("chargeType", Charge.ChargeType.REFUEL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Data counts when PendingIntents are matched, and extras do not; here the data is the
            // intent's own URI string.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // Request code 0 is used with FLAG_UPDATE_CURRENT, so a matching PendingIntent from an
            // earlier update is reused and its extras are replaced by these.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.widgetIcon, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

}
