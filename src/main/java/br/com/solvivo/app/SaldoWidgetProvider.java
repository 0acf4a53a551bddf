/*
 * Draws the home screen balance widget from values in the saldo_widget preferences. onUpdate,
 * called by the system for the given ids, and refreshAll, which covers every placed instance, both
 * go through render. render builds the whole view each time and sets the tap action that opens the
 * app.
 */
package br.com.solvivo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Widget "Saldo do mês" da tela de início do aparelho.
 *
 * O web app grava o saldo já formatado em SharedPreferences e pede o refresh;
 * o widget apenas lê esses valores.
 */
public class SaldoWidgetProvider extends AppWidgetProvider {

  /**
   * WidgetBridgePlugin writes this file using the same key constants, so renaming a key must
   * change both sides.
   */
  static final String PREFS = "saldo_widget";
  static final String KEY_BALANCE = "balance";
  static final String KEY_POSITIVE = "positive";
  static final String KEY_UPDATED = "updatedAt";

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) render(context, manager, id);
  }

  /** Reaplica o último saldo salvo a todos os widgets colocados. */
  static void refreshAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // With no widget placed the array is empty and nothing is drawn.
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, SaldoWidgetProvider.class));
    for (int id : ids) render(context, manager, id);
  }

  private static void render(Context context, AppWidgetManager manager, int widgetId) {
    SharedPreferences store = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Whether the balance key exists decides between stored values and the placeholder. After a
    // clear, the empty text shows in the positive colour, because the flag defaults to true, with
    // a blank update time.
    boolean hasValue = store.contains(KEY_BALANCE);
    String balance = hasValue
        ? store.getString(KEY_BALANCE, "—")
        : context.getString(R.string.widget_saldo_empty);
    boolean positive = store.getBoolean(KEY_POSITIVE, true);

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_saldo);
    views.setTextViewText(R.id.widget_balance, balance);
    views.setTextColor(
        R.id.widget_balance,
        context.getColor(
            positive ? R.color.widget_positive : R.color.widget_negative));
    views.setTextViewText(
        R.id.widget_updated, hasValue ? store.getString(KEY_UPDATED, "") : "");

    // Abre o app ao tocar no widget.
    Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Without a launch intent the widget is drawn with no tap action. Request code 0 is shared by
    // all instances, and FLAG_UPDATE_CURRENT keeps one PendingIntent carrying the latest intent.
    if (open != null) {
      PendingIntent pending = PendingIntent.getActivity(
          context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.widget_root, pending);
    }

    manager.updateAppWidget(widgetId, views);
  }
}
