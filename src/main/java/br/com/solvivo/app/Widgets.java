/*
 * Renders a family of home-screen widgets from one JSON snapshot stored in shared preferences.
 * Each nested provider extends DataWidget, whose onUpdate reads that snapshot once and passes it,
 * possibly null, to the provider's build to get fresh RemoteViews. refreshAll pushes an update
 * broadcast to every provider that has instances placed, so saving new JSON and then calling it
 * redraws everything. Tapping a widget opens MainActivity through a custom-scheme deep link.
 * Weekly bars and the goal ring are drawn into bitmaps on a Canvas, sized in dp and coloured from
 * resources.
 */
package br.com.solvivo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Motor dos widgets de extensão: dados, refresh e atalhos — o conteúdo em si mora em cada provider. */
public final class Widgets {

    /** Chave do JSON compartilhado no prefs. */
    static final String KEY_DATA = "data";

    /**
     * Only the classes listed here are reached by refreshAll; a provider missing from this array
     * never gets redrawn when the data changes.
     */
    private static final Class<?>[] PROVIDERS = {
            SaldoWidgetProvider.class, QuickAdd.class, Bills.class, Pace.class,
            Week.class, MonthEnd.class, Card.class, Goal.class
    };

    private Widgets() {}

    /** Atualiza todas as instâncias de widget já postas na home. */
    static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<?> provider : PROVIDERS) {
            // The ids come from the system's registry of placed instances; a provider with none is
            // skipped, so no broadcast goes out for it.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, provider));
            if (ids.length == 0) continue;
            // An explicit intent to the provider class with ACTION_APPWIDGET_UPDATE makes
            // AppWidgetProvider route it to onUpdate with these ids, the same path as a
            // system-driven update.
            context.sendBroadcast(new Intent(context, provider)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
    }

    /** JSON do prefs; null quando não há dados salvos ou o JSON é inválido. */
    static JSONObject data(Context context) {
        // The preferences file name and KEY_DATA have to match whatever writes the snapshot; a
        // mismatch makes every widget render its empty state.
        String raw = context.getSharedPreferences(SaldoWidgetProvider.PREFS, Context.MODE_PRIVATE)
                .getString(KEY_DATA, null);
        if (raw == null) return null;
        // Any parse failure is swallowed and yields null, so callers cannot tell corrupt JSON from
        // no data and show the same placeholder for both.
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Toque no widget abre o app já na página certa. */
    static PendingIntent open(Context context, String path, int requestCode) {
        // Uri.encode keeps characters such as "?" and "=" inside the path parameter; without it
        // "/inicio?lancar=gasto" would break up into separate query parameters of the outer URI.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("wfinanceiro://open?path=" + Uri.encode(path)),
                        context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each caller passes its own request code (101–108), which keeps the PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes an existing one in place, and FLAG_IMMUTABLE is required
        // for PendingIntents on recent Android versions.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Cor do design system, via resources. */
    static int color(Context context, int res) {
        return context.getColor(res);
    }

    /** dp → px para os bitmaps desenhados no Canvas. */
    static float dp(Context context, float value) {
        // Multiplies by the display density factor. For example, 300 dp at density 2.75 gives 825
        // px, the width of the weekly chart bitmap.
        return value * context.getResources().getDisplayMetrics().density;
    }

    /** Atalhos para lançar gasto ou entrada direto da home. */
    public static class QuickAdd extends DataWidget {
        @Override
        RemoteViews build(Context context, JSONObject data) {
            // Only two tap targets are wired up; the JSON snapshot is ignored, so this widget
            // looks the same with or without data.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick);
            views.setOnClickPendingIntent(R.id.quick_expense,
                    open(context, "/inicio?lancar=gasto", 101));
            views.setOnClickPendingIntent(R.id.quick_income,
                    open(context, "/inicio?lancar=entrada", 102));
            return views;
        }
    }

    /** Até três contas, com as marcadas como "soon" em destaque. */
    public static class Bills extends DataWidget {
        /**
         * Each row holds the container id, followed by the title, due-date and amount text ids.
         * Column 0 is the one whose visibility is toggled.
         */
        private static final int[][] ROWS = {
                {R.id.bill1, R.id.bill1_title, R.id.bill1_when, R.id.bill1_amount},
                {R.id.bill2, R.id.bill2_title, R.id.bill2_when, R.id.bill2_amount},
                {R.id.bill3, R.id.bill3_title, R.id.bill3_when, R.id.bill3_amount},
        };

        @Override
        RemoteViews build(Context context, JSONObject data) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_bills);
            // A fresh RemoteViews is inflated from the layout on every build, so any view not set
            // below keeps the layout's default text and visibility.
            JSONArray bills = data == null ? null : data.optJSONArray("bills");
            int n = 0;
            // n is capped at the three rows; extra entries in the array are never shown.
            if (bills != null) n = Math.min(bills.length(), ROWS.length);
            for (int i = 0; i < ROWS.length; i++) {
                int[] row = ROWS[i];
                // GONE no container recolhe a linha e sobe a de baixo — nada de linha vazia no meio.
                JSONObject bill = i < n ? bills.optJSONObject(i) : null;
                if (bill == null) {
                    views.setViewVisibility(row[0], View.GONE);
                    continue;
                }
                views.setViewVisibility(row[0], View.VISIBLE);
                views.setTextViewText(row[1], bill.optString("title"));
                views.setTextViewText(row[2], bill.optString("when"));
                views.setTextColor(row[2], color(context,
                        bill.optBoolean("soon") ? R.color.widget_warning : R.color.widget_muted));
                views.setTextViewText(row[3], bill.optString("amount"));
            }
            // The empty label appears only when no bill was taken from the array. Its text is
            // replaced just when the whole snapshot is missing; otherwise the layout's own text
            // stays.
            views.setViewVisibility(R.id.bills_empty, n == 0 ? View.VISIBLE : View.GONE);
            if (data == null) views.setTextViewText(R.id.bills_empty, context.getString(R.string.widget_saldo_empty));
            // The whole widget opens the transactions page, whether or not any rows are shown.
            views.setOnClickPendingIntent(R.id.widget_root, open(context, "/movimentacoes", 103));
            return views;
        }
    }

    /** Ritmo de gastos do mês: valor gasto, legenda, valor por dia e barra do percentual. */
    public static class Pace extends DataWidget {
        @Override
        RemoteViews build(Context context, JSONObject data) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_pace);
            JSONObject pace = data == null ? null : data.optJSONObject("pace");
            if (pace == null) {
                views.setTextViewText(R.id.pace_spent, context.getString(R.string.widget_saldo_empty));
                views.setTextViewText(R.id.pace_caption, "");
                views.setTextViewText(R.id.pace_per_day, "");
                views.setViewVisibility(R.id.pace_bar, View.GONE);
                views.setViewVisibility(R.id.pace_bar_over, View.GONE);
            } else {
                boolean over = pace.optBoolean("over");
                // isNull is true both for a missing key and for an explicit JSON null; in either
                // case both bars are hidden.
                boolean noPercent = pace.isNull("percent");
                // Clamped to 0–100 for the progress bar. For example, 130 becomes 100 and -5
                // becomes 0, while the spent and per-day texts still show the raw strings.
                int percent = Math.max(0, Math.min(100, pace.optInt("percent", 0)));
                views.setTextViewText(R.id.pace_spent, pace.optString("spent"));
                views.setTextViewText(R.id.pace_caption, pace.optString("caption"));
                views.setTextViewText(R.id.pace_per_day, pace.optString("perDay"));
                views.setTextColor(R.id.pace_per_day, color(context,
                        over ? R.color.widget_negative : R.color.widget_positive));
                // Três estados de barra: normal, estourada (over) ou nenhuma quando não há percentual.
                views.setViewVisibility(R.id.pace_bar,
                        noPercent || over ? View.GONE : View.VISIBLE);
                views.setViewVisibility(R.id.pace_bar_over,
                        noPercent || !over ? View.GONE : View.VISIBLE);
                // The progress value is set even when the bar is hidden, so it always matches the
                // clamped percent.
                views.setProgressBar(R.id.pace_bar, 100, percent, false);
            }
            views.setOnClickPendingIntent(R.id.widget_root, open(context, "/inicio", 104));
            return views;
        }
    }

    /** Gráfico de barras da semana, uma barra por dia, com uma nota abaixo. */
    public static class Week extends DataWidget {
        @Override
        RemoteViews build(Context context, JSONObject data) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_week);
            JSONObject week = data == null ? null : data.optJSONObject("week");
            JSONArray bars = week == null ? null : week.optJSONArray("days");
            // Both a missing week and an empty days array fall into the placeholder branch, which
            // also avoids dividing by zero bars in weekChart.
            if (bars == null || bars.length() == 0) {
                views.setTextViewText(R.id.week_note, context.getString(R.string.widget_saldo_empty));
                views.setTextColor(R.id.week_note, color(context, R.color.widget_muted));
            } else {
                // The chart is drawn as one bitmap and handed to the ImageView, because
                // RemoteViews cannot host a custom drawing view.
                views.setImageViewBitmap(R.id.week_chart, weekChart(context, bars));
                String note = week.optString("note");
                views.setTextViewText(R.id.week_note, note);
                // Nota que começa com "Fica" vai em vermelho.
                views.setTextColor(R.id.week_note, color(context,
                        note.startsWith("Fica") ? R.color.widget_negative : R.color.widget_positive));
            }
            views.setOnClickPendingIntent(R.id.widget_root, open(context, "/extrato", 105));
            return views;
        }

        /** Barras desenhadas no Canvas, um bitmap cobrindo largura e altura do widget. */
        private static Bitmap weekChart(Context context, JSONArray bars) {
            // The bitmap has a fixed size of 300×96 dp, scaled by the ImageView to fit the
            // widget's actual bounds.
            int width = Math.round(dp(context, 300));
            int height = Math.round(dp(context, 96));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTextSize(dp(context, 11));
            label.setColor(color(context, R.color.widget_muted));
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setColor(color(context, R.color.widget_track));
            line.setStrokeWidth(dp(context, 1));

            // Both extremes start at zero so the range always includes the baseline. For example,
            // all-positive values give min 0, and all-negative values give max 0.
            double max = 0;
            double min = 0;
            for (int i = 0; i < bars.length(); i++) {
                double value = bars.optJSONObject(i).optDouble("value", 0);
                max = Math.max(max, value);
                min = Math.min(min, value);
            }
            // The span is at least 1, so a week of zeros does not divide by zero; every bar then
            // falls back to the 3 dp minimum height.
            double span = Math.max(max - min, 1);
            // Linha de base no zero, posicionada pela proporção entre o maior valor e a faixa total.
            float bottom = dp(context, 30);
            float top = dp(context, 4);
            float area = height - bottom - top;
            // The baseline sits below the 4 dp top margin by the share of the range above zero,
            // and the 30 dp below the plot area holds the labels. Example at density 1, with
            // values max 100 and min -50: area is 96-30-4=62, span is 150, base is
            // 4+(100/150)·62≈45.3. A 100 bar then spans 4 to 45.3, and a -50 bar spans 45.3 to 66,
            // which is 30 above the bottom.
            float base = top + (float) (max / span) * area;
            float slot = width / (float) bars.length();
            // Bars take 56% of their slot, capped at 26 dp. With 7 days over 300 px, the slot is
            // about 42.9 and the bar 24.
            float barWidth = Math.min(slot * 0.56f, dp(context, 26));
            float radius = dp(context, 5);

            canvas.drawLine(0, base, width, base, line);
            for (int i = 0; i < bars.length(); i++) {
                JSONObject day = bars.optJSONObject(i);
                double value = day.optDouble("value", 0);
                String tone = day.optString("tone");
                fill.setColor(color(context, "neg".equals(tone) ? R.color.widget_negative
                        : "low".equals(tone) ? R.color.widget_warning : R.color.widget_positive));
                float center = slot * i + slot / 2f;
                // The height scales with the absolute value, and the 3 dp floor keeps zero days
                // visible as a small stub.
                float barHeight = Math.max((float) (Math.abs(value) / span) * area, dp(context, 3));
                // Positive values grow upward from the baseline and negative ones hang below it.
                float drawTop = value >= 0 ? base - barHeight : base;
                canvas.drawRoundRect(
                        new RectF(center - barWidth / 2f, drawTop, center + barWidth / 2f, drawTop + barHeight),
                        radius, radius, fill);
                // Primeiro dia em negrito.
                label.setFakeBoldText(i == 0);
                label.setColor(color(context, i == 0 ? R.color.widget_text : R.color.widget_muted));
                // Weekday and day labels sit 16 dp and 3 dp above the bottom edge, inside the
                // reserved label band.
                canvas.drawText(day.optString("weekday"), center, height - dp(context, 16), label);
                canvas.drawText(day.optString("day"), center, height - dp(context, 3), label);
            }
            return bitmap;
        }
    }

    /** Saldo previsto do fim do mês e o menor saldo à frente. */
    public static class MonthEnd extends DataWidget {
        @Override
        RemoteViews build(Context context, JSONObject data) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month_end);
            JSONObject monthEnd = data == null ? null : data.optJSONObject("monthEnd");
            if (monthEnd == null) {
                views.setTextViewText(R.id.month_value, context.getString(R.string.widget_saldo_empty));
                views.setTextColor(R.id.month_value, color(context, R.color.widget_text));
                views.setTextViewText(R.id.month_lowest, "");
            } else {
                views.setTextViewText(R.id.month_value, monthEnd.optString("value"));
                // positive defaults to true, so a snapshot without the flag shows the value in the
                // positive colour.
                views.setTextColor(R.id.month_value, color(context,
                        monthEnd.optBoolean("positive", true) ? R.color.widget_positive : R.color.widget_negative));
                views.setTextViewText(R.id.month_lowest, monthEnd.optString("lowest"));
                views.setTextColor(R.id.month_lowest, color(context,
                        monthEnd.optBoolean("lowestNegative") ? R.color.widget_negative : R.color.widget_muted));
            }
            views.setOnClickPendingIntent(R.id.widget_root, open(context, "/extrato", 106));
            return views;
        }
    }

    /** Fatura do cartão: nome, valor, vencimento e a cor do cartão. */
    public static class Card extends DataWidget {
        @Override
        RemoteViews build(Context context, JSONObject data) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_card);
            JSONObject card = data == null ? null : data.optJSONObject("card");
            // The label and a dash fill in when there is no card. The due line separates "no data
            // at all" from "data exists but no card".
            if (card == null) {
                views.setTextViewText(R.id.card_name, context.getString(R.string.widget_card_label));
                views.setTextViewText(R.id.card_amount, "—");
                views.setTextViewText(R.id.card_due, context.getString(
                        data == null ? R.string.widget_saldo_empty : R.string.widget_card_empty));
            } else {
                views.setTextViewText(R.id.card_name, "Fatura " + card.optString("name"));
                views.setTextViewText(R.id.card_amount, card.optString("amount"));
                views.setTextViewText(R.id.card_due, card.optString("due"));
                // The stripe colour comes from the JSON string; parseColor throws
                // IllegalArgumentException for an unknown colour and StringIndexOutOfBoundsException
                // for the empty string of a missing field, and both are caught here.
                try {
                    views.setInt(R.id.card_stripe, "setBackgroundColor",
                            Color.parseColor(card.optString("color")));
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException ignored) {
                    // Cor corrompida não derruba o widget: a faixa fica na cor padrão do layout.
                }
            }
            views.setOnClickPendingIntent(R.id.widget_root, open(context, "/cartoes", 107));
            return views;
        }
    }

    /** Meta da Reserva: percentual num anel desenhado + valores. */
    public static class Goal extends DataWidget {
        @Override
        RemoteViews build(Context context, JSONObject data) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_goal);
            JSONObject goal = data == null ? null : data.optJSONObject("goal");
            // The percent is clamped to 0–100 before drawing, so the arc never passes a full
            // circle.
            int percent = goal == null ? 0 : Math.max(0, Math.min(100, goal.optInt("percent", 0)));
            // The ring is drawn even without a goal: then only the grey track and a dash appear.
            views.setImageViewBitmap(R.id.goal_ring, ring(context, percent, goal != null));
            if (goal == null) {
                views.setTextViewText(R.id.goal_name, context.getString(R.string.widget_goal_label));
                views.setTextViewText(R.id.goal_saved, "—");
                views.setTextViewText(R.id.goal_target, context.getString(
                        data == null ? R.string.widget_saldo_empty : R.string.widget_goal_empty));
            } else {
                views.setTextViewText(R.id.goal_name, goal.optString("name"));
                views.setTextViewText(R.id.goal_saved, goal.optString("saved"));
                views.setTextViewText(R.id.goal_target, goal.optString("target"));
            }
            views.setOnClickPendingIntent(R.id.widget_root, open(context, "/reserva", 108));
            return views;
        }

        /** Anel do percentual, no Canvas (mesmo truque das barras: dp e cores de resources). */
        private static Bitmap ring(Context context, int percent, boolean hasGoal) {
            int size = Math.round(dp(context, 64));
            float stroke = dp(context, 7);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The arc bounds are inset by half the stroke width so the thick stroke stays inside
            // the bitmap instead of being clipped at the edges.
            RectF arc = new RectF(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(color(context, R.color.widget_track));
            canvas.drawArc(arc, 0, 360, false, paint);
            // The progress arc is skipped at 0%, where nothing would show anyway. It switches to
            // the positive colour once the goal reaches 100.
            if (hasGoal && percent > 0) {
                Paint progress = new Paint(paint);
                progress.setStrokeCap(Paint.Cap.ROUND);
                progress.setColor(color(context,
                        percent >= 100 ? R.color.widget_positive : R.color.widget_accent));
                // It starts at -90°, which is 12 o'clock, and sweeps clockwise. For example, 25%
                // sweeps 90°, ending at 3 o'clock.
                canvas.drawArc(arc, -90, percent * 360f / 100f, false, progress);
            }
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTextAlign(Paint.Align.CENTER);
            text.setFakeBoldText(true);
            text.setTextSize(dp(context, 15));
            text.setColor(color(context, R.color.widget_text));
            // ascent is negative, so subtracting the average of descent and ascent moves the
            // baseline down until the text's vertical middle lands on the centre of the bitmap.
            float baseline = size / 2f - (text.descent() + text.ascent()) / 2f;
            canvas.drawText(hasGoal ? percent + "%" : "—", size / 2f, baseline, text);
            return bitmap;
        }
    }

    /** Base dos widgets: lê o prefs compartilhado no onUpdate e monta as views. */
    public abstract static class DataWidget extends AppWidgetProvider {
        /**
         * Gets the snapshot, or null when none is saved or it fails to parse. It must return a
         * complete view tree, because it is pushed with updateAppWidget, which replaces the whole
         * widget.
         */
        abstract RemoteViews build(Context context, JSONObject data);

        @Override
        public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
            // The preferences are read and parsed once per update, and the same object is shared
            // by every instance id in this batch.
            JSONObject data = Widgets.data(context);
            for (int id : ids) mgr.updateAppWidget(id, build(context, data));
        }
    }
}
