/*
 * Stores widget values through WidgetBridge the way the web app does, places home-screen widgets
 * with Robolectric's AppWidgetManager shadow, and reads back what each provider drew: texts, text
 * colours, visibility, bitmaps and the intents that taps start. The saldo_widget file holds
 * balance, positive, updatedAt and data, a JSON string whose bills, pace, week, monthEnd, card and
 * goal objects each drive their widget. Native graphics mode draws real pixels, so chart and ring
 * colours can be sampled. place stores a snapshot before it creates the widget, while update and
 * clear redraw widgets already placed.
 */
package br.com.solvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/** WidgetBridge called by the web app, and the widgets drawn from what it stores. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
  private WebApp app;
  private Application context;
  /**
   * Creates widgets from a provider class and a layout, and gives the view each one currently
   * shows.
   */
  private ShadowAppWidgetManager widgets;

  @Before
  public void start() {
    app = new WebApp();
    context = RuntimeEnvironment.getApplication();
    widgets = shadowOf(AppWidgetManager.getInstance(context));
    // A device hands an explicit broadcast to the receiver it names alone; Robolectric also hands
    // it to every receiver whose filter matches. Registered again with a filter that matches
    // nothing, each provider is reached by its name only, as on a device.
    for (ShadowApplication.Wrapper receiver : shadowOf(context).getRegisteredReceivers()) {
      context.unregisterReceiver(receiver.broadcastReceiver);
      context.registerReceiver(receiver.broadcastReceiver, new IntentFilter());
    }
  }

  @Test
  public void updateStoresTheValuesAndRedrawsEveryPlacedWidget() throws Exception {
    // Both widgets are placed before the update and their views are read after it, so the update
    // must redraw widgets that already exist.
    View saldo = place(SaldoWidgetProvider.class, R.layout.widget_saldo, null);
    View bills = place(Widgets.Bills.class, R.layout.widget_bills, null);
    // data is stored as the same string, and its bills array fills the bills widget.
    String data = "{\"bills\":[{\"title\":\"Luz\",\"when\":\"amanhã\",\"amount\":\"R$ 120,00\"}]}";
    JSONObject reply = update(new JSONObject().put("balance", "-R$ 50,00").put("positive", false)
        .put("updatedAt", "Atualizado às 10:42").put("data", data));
    assertTrue(reply.getBoolean("success"));

    SharedPreferences prefs = context.getSharedPreferences("saldo_widget", Context.MODE_PRIVATE);
    assertEquals("-R$ 50,00", prefs.getString("balance", null));
    assertFalse(prefs.getBoolean("positive", true));
    assertEquals("Atualizado às 10:42", prefs.getString("updatedAt", null));
    assertEquals(data, prefs.getString("data", null));
    assertEquals("-R$ 50,00", text(saldo, R.id.widget_balance));
    assertEquals(color(R.color.widget_negative), textColor(saldo, R.id.widget_balance));
    assertEquals("Atualizado às 10:42", text(saldo, R.id.widget_updated));
    assertEquals("Luz", text(bills, R.id.bill1_title));
    assertEquals(View.GONE, bills.findViewById(R.id.bills_empty).getVisibility());

    // Without data the stored snapshot stays; the missing fields take their defaults.
    update(new JSONObject().put("balance", "R$ 10,00"));
    assertEquals(data, prefs.getString("data", null));
    assertEquals("Luz", text(bills, R.id.bill1_title));
    // Only balance was sent this time, so positive falls back to true, giving the positive colour,
    // and updatedAt falls back to an empty string.
    assertEquals(color(R.color.widget_positive), textColor(saldo, R.id.widget_balance));
    assertEquals("", text(saldo, R.id.widget_updated));
  }

  @Test
  public void clearWipesTheValuesAndRedrawsTheEmptyState() throws Exception {
    View saldo = place(SaldoWidgetProvider.class, R.layout.widget_saldo, null);
    View bills = place(Widgets.Bills.class, R.layout.widget_bills, null);
    update(new JSONObject().put("balance", "-R$ 5,00").put("positive", false).put("updatedAt", "10:42")
        .put("data", "{\"bills\":[{\"title\":\"Luz\"}]}"));

    assertTrue(app.call("WidgetBridge", "clear", null).getBoolean("success"));
    assertTrue(context.getSharedPreferences("saldo_widget", Context.MODE_PRIVATE).getAll().isEmpty());
    // With nothing stored, the balance shows the widget_saldo_empty placeholder in the positive
    // colour.
    assertEquals(string(R.string.widget_saldo_empty), text(saldo, R.id.widget_balance));
    assertEquals(color(R.color.widget_positive), textColor(saldo, R.id.widget_balance));
    assertEquals("", text(saldo, R.id.widget_updated));
    assertEquals(View.GONE, bills.findViewById(R.id.bill1).getVisibility());
    // With no snapshot at all, the bills widget shows widget_saldo_empty; widget_bills_empty is
    // only for a snapshot whose bills list is empty.
    assertEquals(string(R.string.widget_saldo_empty), text(bills, R.id.bills_empty));
  }

  @Test
  public void balanceWidgetShowsTheStoredBalanceAndOpensTheApp() throws Exception {
    // Placed before any update, the balance widget shows the placeholder.
    assertEquals(string(R.string.widget_saldo_empty),
        text(place(SaldoWidgetProvider.class, R.layout.widget_saldo, null), R.id.widget_balance));

    update(new JSONObject().put("balance", "R$ 1.234,56").put("positive", true).put("updatedAt", "agora"));
    // A widget placed after the update draws the stored values when it is created.
    View saldo = place(SaldoWidgetProvider.class, R.layout.widget_saldo, null);
    assertEquals("R$ 1.234,56", text(saldo, R.id.widget_balance));
    assertEquals(color(R.color.widget_positive), textColor(saldo, R.id.widget_balance));
    assertEquals("agora", text(saldo, R.id.widget_updated));
    // The whole widget is the tap target; it opens MainActivity with ACTION_MAIN, not the deep
    // links that tapPath checks on the other widgets.
    Intent open = tap(saldo, R.id.widget_root);
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(Intent.ACTION_MAIN, open.getAction());
  }

  @Test
  public void quickAddButtonsOpenTheExpenseAndIncomeEntries() throws Exception {
    View quick = place(Widgets.QuickAdd.class, R.layout.widget_quick, null);
    assertEquals(string(R.string.widget_quick_expense), text(quick, R.id.quick_expense));
    // The path carries its own query, lancar=gasto, and comes back whole from the path parameter.
    assertEquals("/inicio?lancar=gasto", tapPath(quick, R.id.quick_expense));
    assertEquals(string(R.string.widget_quick_income), text(quick, R.id.quick_income));
    assertEquals("/inicio?lancar=entrada", tapPath(quick, R.id.quick_income));
  }

  @Test
  public void billsShowUpToThreeRowsWithTheSoonOnesHighlighted() throws Exception {
    // Four bills, but only the first three fill rows bill1 to bill3, in order.
    View bills = place(Widgets.Bills.class, R.layout.widget_bills, "{\"bills\":["
        + "{\"title\":\"Aluguel\",\"when\":\"hoje\",\"amount\":\"R$ 1.500\",\"soon\":true},"
        + "{\"title\":\"Luz\",\"when\":\"dia 20\",\"amount\":\"R$ 120\"},"
        + "{\"title\":\"Água\",\"when\":\"dia 22\",\"amount\":\"R$ 80\"},"
        + "{\"title\":\"Internet\",\"when\":\"dia 25\",\"amount\":\"R$ 100\"}]}");
    assertEquals("Aluguel", text(bills, R.id.bill1_title));
    assertEquals("hoje", text(bills, R.id.bill1_when));
    // soon true colours the when text widget_warning; Luz, without soon, is muted.
    assertEquals(color(R.color.widget_warning), textColor(bills, R.id.bill1_when));
    assertEquals(color(R.color.widget_muted), textColor(bills, R.id.bill2_when));
    assertEquals("R$ 80", text(bills, R.id.bill3_amount));
    assertEquals(View.VISIBLE, bills.findViewById(R.id.bill3).getVisibility());
    assertEquals(View.GONE, bills.findViewById(R.id.bills_empty).getVisibility());
    assertEquals("/movimentacoes", tapPath(bills, R.id.widget_root));
  }

  @Test
  public void billsShowTheEmptyLabelWithoutBills() throws Exception {
    // Null data stores nothing, so there is no snapshot and the placeholder shows.
    View none = place(Widgets.Bills.class, R.layout.widget_bills, null);
    assertEquals(string(R.string.widget_saldo_empty), text(none, R.id.bills_empty));

    // An empty bills array is a snapshot without bills: all three rows hide and the label switches
    // to widget_bills_empty.
    View empty = place(Widgets.Bills.class, R.layout.widget_bills, "{\"bills\":[]}");
    for (int row : new int[] {R.id.bill1, R.id.bill2, R.id.bill3}) {
      assertEquals(View.GONE, empty.findViewById(row).getVisibility());
    }
    assertEquals(View.VISIBLE, empty.findViewById(R.id.bills_empty).getVisibility());
    assertEquals(string(R.string.widget_bills_empty), text(empty, R.id.bills_empty));
  }

  @Test
  public void paceShowsSpentCaptionPerDayAndTheClampedBar() throws Exception {
    // percent 130 fills the bar to 100, and with over false the normal bar is used and the per-day
    // text is positive.
    View pace = place(Widgets.Pace.class, R.layout.widget_pace, "{\"pace\":{\"spent\":\"R$ 800\","
        + "\"caption\":\"de R$ 2.000\",\"perDay\":\"R$ 40/dia\",\"percent\":130,\"over\":false}}");
    assertEquals("R$ 800", text(pace, R.id.pace_spent));
    assertEquals("de R$ 2.000", text(pace, R.id.pace_caption));
    assertEquals("R$ 40/dia", text(pace, R.id.pace_per_day));
    assertEquals(color(R.color.widget_positive), textColor(pace, R.id.pace_per_day));
    ProgressBar bar = pace.findViewById(R.id.pace_bar);
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(100, bar.getProgress());
    assertEquals(View.GONE, pace.findViewById(R.id.pace_bar_over).getVisibility());
    assertEquals("/inicio", tapPath(pace, R.id.widget_root));
  }

  @Test
  public void paceSwitchesToTheOverBarOrHidesBoth() throws Exception {
    // over true wins over percent 50: the over bar is shown full and tinted negative, and the
    // normal bar is hidden.
    View over = place(Widgets.Pace.class, R.layout.widget_pace, "{\"pace\":{\"percent\":50,\"over\":true}}");
    assertEquals(View.GONE, over.findViewById(R.id.pace_bar).getVisibility());
    ProgressBar overBar = over.findViewById(R.id.pace_bar_over);
    assertEquals(View.VISIBLE, overBar.getVisibility());
    assertEquals(overBar.getMax(), overBar.getProgress());
    assertEquals(color(R.color.widget_negative), overBar.getProgressTintList().getDefaultColor());
    assertEquals(color(R.color.widget_negative), textColor(over, R.id.pace_per_day));

    // Without percent, neither bar shows, even though spent is present.
    View noPercent = place(Widgets.Pace.class, R.layout.widget_pace, "{\"pace\":{\"spent\":\"R$ 1\"}}");
    assertEquals(View.GONE, noPercent.findViewById(R.id.pace_bar).getVisibility());
    assertEquals(View.GONE, noPercent.findViewById(R.id.pace_bar_over).getVisibility());

    // A snapshot without a pace object shows the placeholder as the spent text.
    View noPace = place(Widgets.Pace.class, R.layout.widget_pace, "{}");
    assertEquals(string(R.string.widget_saldo_empty), text(noPace, R.id.pace_spent));
    assertEquals(View.GONE, noPace.findViewById(R.id.pace_bar).getVisibility());
  }

  @Test
  public void weekDrawsTheBarsAndColoursTheNote() throws Exception {
    // Days worth 100, -50 and 40 with tones pos, neg and low; this set gives a negative note,
    // while the single untoned positive day below gives a positive one.
    View week = place(Widgets.Week.class, R.layout.widget_week, "{\"week\":{\"note\":\"Fica no vermelho\","
        + "\"days\":[{\"value\":100,\"tone\":\"pos\",\"weekday\":\"seg\",\"day\":\"1\"},"
        + "{\"value\":-50,\"tone\":\"neg\"},{\"value\":40,\"tone\":\"low\"}]}}");
    assertEquals("Fica no vermelho", text(week, R.id.week_note));
    assertEquals(color(R.color.widget_negative), textColor(week, R.id.week_note));
    Bitmap chart = bitmap(week, R.id.week_chart);
    // The chart bitmap is 300dp wide, rounded to whole pixels.
    assertEquals(Math.round(dp(300)), chart.getWidth());
    // Range 150 over the plot area; positive bars rise from the baseline, negative ones hang below.
    float base = dp(4) + 100f / 150f * (chart.getHeight() - dp(34));
    // Each day gets a third of the width; pixels are sampled at each slot's centre, 4px above the
    // baseline for rising bars and 4px below it for the -50 bar.
    float slot = chart.getWidth() / 3f;
    assertEquals(color(R.color.widget_positive), chart.getPixel((int) (slot / 2), (int) base - 4));
    assertEquals(color(R.color.widget_negative), chart.getPixel((int) (slot * 1.5f), (int) base + 4));
    // Tone low draws in widget_warning.
    assertEquals(color(R.color.widget_warning), chart.getPixel((int) (slot * 2.5f), (int) base - 4));
    assertEquals("/extrato", tapPath(week, R.id.widget_root));

    View calm = place(Widgets.Week.class, R.layout.widget_week,
        "{\"week\":{\"note\":\"Tudo certo\",\"days\":[{\"value\":1}]}}");
    assertEquals(color(R.color.widget_positive), textColor(calm, R.id.week_note));
  }

  @Test
  public void weekWithoutDaysShowsThePlaceholder() throws Exception {
    // An empty days list counts as no week: the note x gives way to the muted placeholder, and the
    // chart gets no image.
    View week = place(Widgets.Week.class, R.layout.widget_week, "{\"week\":{\"note\":\"x\",\"days\":[]}}");
    assertEquals(string(R.string.widget_saldo_empty), text(week, R.id.week_note));
    assertEquals(color(R.color.widget_muted), textColor(week, R.id.week_note));
    assertNull(((ImageView) week.findViewById(R.id.week_chart)).getDrawable());
  }

  @Test
  public void monthEndShowsTheForecastAndTheLowestInTheirColours() throws Exception {
    // With no positive flag, the value takes the positive colour; lowestNegative true makes the
    // lowest line negative.
    View month = place(Widgets.MonthEnd.class, R.layout.widget_month_end,
        "{\"monthEnd\":{\"value\":\"R$ 300\",\"lowest\":\"Menor: -R$ 20\",\"lowestNegative\":true}}");
    assertEquals("R$ 300", text(month, R.id.month_value));
    assertEquals(color(R.color.widget_positive), textColor(month, R.id.month_value));
    assertEquals("Menor: -R$ 20", text(month, R.id.month_lowest));
    assertEquals(color(R.color.widget_negative), textColor(month, R.id.month_lowest));
    assertEquals("/extrato", tapPath(month, R.id.widget_root));

    View negative = place(Widgets.MonthEnd.class, R.layout.widget_month_end,
        "{\"monthEnd\":{\"value\":\"-R$ 9\",\"positive\":false}}");
    // positive false gives the negative colour; without lowestNegative the lowest line is muted.
    assertEquals(color(R.color.widget_negative), textColor(negative, R.id.month_value));
    assertEquals(color(R.color.widget_muted), textColor(negative, R.id.month_lowest));

    // An empty snapshot shows the placeholder in widget_text, which is neither the positive nor
    // the negative colour, and an empty lowest line.
    View none = place(Widgets.MonthEnd.class, R.layout.widget_month_end, "{}");
    assertEquals(string(R.string.widget_saldo_empty), text(none, R.id.month_value));
    assertEquals(color(R.color.widget_text), textColor(none, R.id.month_value));
    assertEquals("", text(none, R.id.month_lowest));
  }

  @Test
  public void cardShowsTheBillAndItsStripeColour() throws Exception {
    // The name is shown after the prefix Fatura, and the six-digit hex colour paints the stripe
    // fully opaque, as 0xFF820AD1.
    View card = place(Widgets.Card.class, R.layout.widget_card, "{\"card\":{\"name\":\"Roxinho\","
        + "\"amount\":\"R$ 900\",\"due\":\"vence 10/01\",\"color\":\"#820AD1\"}}");
    assertEquals("Fatura Roxinho", text(card, R.id.card_name));
    assertEquals("R$ 900", text(card, R.id.card_amount));
    assertEquals("vence 10/01", text(card, R.id.card_due));
    assertEquals(0xFF820AD1, stripe(card));
    assertEquals("/cartoes", tapPath(card, R.id.widget_root));

    // A colour that does not parse falls back to widget_accent, and so does a missing one.
    View badColour = place(Widgets.Card.class, R.layout.widget_card, "{\"card\":{\"color\":\"roxo\"}}");
    assertEquals(color(R.color.widget_accent), stripe(badColour));
    View noColour = place(Widgets.Card.class, R.layout.widget_card, "{\"card\":{\"name\":\"Roxinho\"}}");
    assertEquals("Fatura Roxinho", text(noColour, R.id.card_name));
    assertEquals(color(R.color.widget_accent), stripe(noColour));
  }

  @Test
  public void cardTellsNoCardFromNoSnapshotAndCorruptJsonFromNone() throws Exception {
    // JSON cut off after the card key does not parse and is treated like no snapshot: the card
    // label, a dash and the widget_saldo_empty placeholder.
    View corrupt = place(Widgets.Card.class, R.layout.widget_card, "{\"card\":");
    assertEquals(string(R.string.widget_card_label), text(corrupt, R.id.card_name));
    assertEquals("—", text(corrupt, R.id.card_amount));
    assertEquals(string(R.string.widget_saldo_empty), text(corrupt, R.id.card_due));

    // A snapshot that parses but has no card shows widget_card_empty instead, which tells the two
    // cases apart.
    View noCard = place(Widgets.Card.class, R.layout.widget_card, "{\"goal\":{}}");
    assertEquals(string(R.string.widget_card_empty), text(noCard, R.id.card_due));
  }

  @Test
  public void goalDrawsTheRingAndTheValues() throws Exception {
    View goal = place(Widgets.Goal.class, R.layout.widget_goal, "{\"goal\":{\"percent\":40,"
        + "\"name\":\"Viagem\",\"saved\":\"R$ 400\",\"target\":\"de R$ 1.000\"}}");
    assertEquals("Viagem", text(goal, R.id.goal_name));
    assertEquals("R$ 400", text(goal, R.id.goal_saved));
    assertEquals("de R$ 1.000", text(goal, R.id.goal_target));
    // At 40 percent the arc covers the top of the ring in widget_accent.
    assertEquals(color(R.color.widget_accent), ringTop(goal));
    assertEquals("/reserva", tapPath(goal, R.id.widget_root));

    // At 100 percent the arc turns widget_positive.
    View done = place(Widgets.Goal.class, R.layout.widget_goal, "{\"goal\":{\"percent\":100}}");
    assertEquals(color(R.color.widget_positive), ringTop(done));

    // Without a goal only the track is drawn, so the top pixel is widget_track, and the texts fall
    // back to the label, a dash and widget_goal_empty.
    View none = place(Widgets.Goal.class, R.layout.widget_goal, "{}");
    assertEquals(string(R.string.widget_goal_label), text(none, R.id.goal_name));
    assertEquals("—", text(none, R.id.goal_saved));
    assertEquals(string(R.string.widget_goal_empty), text(none, R.id.goal_target));
    assertEquals(color(R.color.widget_track), ringTop(none));
  }

  /** Stores the snapshot as the web app does, then places the widget, which draws from it. */
  private View place(Class<? extends AppWidgetProvider> provider, int layout, String data) throws Exception {
    // Sending only data also stores balance, positive and updatedAt at their defaults; null data
    // skips the call and leaves whatever is stored.
    if (data != null) update(new JSONObject().put("data", data));
    // The widget is created after the snapshot is stored, so its first draw already uses it.
    return widgets.getViewFor(widgets.createWidget(provider, layout));
  }

  private JSONObject update(JSONObject options) throws Exception {
    return app.call("WidgetBridge", "update", options);
  }

  private Intent tap(View widget, int id) {
    // performClick is true only when the view has a click handler, so a part with no tap target
    // fails here.
    assertTrue(widget.findViewById(id).performClick());
    // Returns the activity the tap started, from Robolectric's record, or null if nothing was
    // started.
    return shadowOf(context).getNextStartedActivity();
  }

  /** Taps the view and returns the path of the deep link that it opens in MainActivity. */
  private String tapPath(View widget, int id) {
    Intent open = tap(widget, id);
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // Deep links use the wfinanceiro scheme and carry the web route in the path query parameter.
    assertEquals("wfinanceiro", open.getData().getScheme());
    return open.getData().getQueryParameter("path");
  }

  private int ringTop(View widget) {
    Bitmap ring = bitmap(widget, R.id.goal_ring);
    // Samples the top centre of the ring, 3.5dp below the bitmap edge; at 40 and 100 percent the
    // arc covers this point, and without a goal only the track does.
    return ring.getPixel(ring.getWidth() / 2, (int) dp(3.5f));
  }

  private int stripe(View card) {
    // The stripe's colour is read from its background, which must be a ColorDrawable or the cast
    // throws.
    return ((ColorDrawable) card.findViewById(R.id.card_stripe).getBackground()).getColor();
  }

  private Bitmap bitmap(View widget, int id) {
    return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
  }

  private String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  private int textColor(View widget, int id) {
    // The colour the text is drawn in now, after any colour the provider set.
    return ((TextView) widget.findViewById(id)).getCurrentTextColor();
  }

  private int color(int res) {
    return context.getColor(res);
  }

  private String string(int res) {
    return context.getString(res);
  }

  private float dp(float value) {
    // Converts dp to pixels with the display density, the unit the chart and ring positions are
    // measured in.
    return value * context.getResources().getDisplayMetrics().density;
  }
}
