package br.com.solvivo.app;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820555;
    public static int AppTheme_NoActionBar = 2131820557;
    public static int AppTheme_NoActionBarLaunch = 2131820558;
  }

  public static final class xml {
    private xml() {}

    public static int bills_widget_info = 2131951616;
    public static int card_widget_info = 2131951617;
    public static int config = 2131951618;
    public static int file_paths = 2131951619;
    public static int goal_widget_info = 2131951620;
    public static int month_widget_info = 2131951626;
    public static int pace_widget_info = 2131951627;
    public static int quick_widget_info = 2131951628;
    public static int saldo_widget_info = 2131951629;
    public static int shortcuts = 2131951630;
    public static int week_widget_info = 2131951631;
  }

  public static final class color {
    private color() {}

    public static int widget_surface = 2131100605;
    public static int widget_line = 2131100601;
    public static int widget_text = 2131100606;
    public static int widget_muted = 2131100602;
    public static int widget_track = 2131100607;
    public static int widget_accent = 2131100598;
    public static int widget_positive = 2131100604;
    public static int widget_warning = 2131100608;
    public static int widget_negative = 2131100603;
    public static int widget_income_button = 2131100600;
    public static int widget_expense_button = 2131100599;
    public static int ic_launcher_background = 2131099747;
    public static int launch_background = 2131099748;
  }

  public static final class drawable {
    private drawable() {}

    public static int splash = 2131230961;
    public static int ic_stat_wf = 2131230885;

    public static int ic_launcher_background = 2131230871;
    public static int ic_launcher_foreground = 2131230872;

    public static int widget_background = 2131230965;
    public static int widget_button_income = 2131230967;
    public static int widget_button_expense = 2131230966;
    public static int widget_progress = 2131230968;
    public static int widget_progress_over = 2131230969;
    public static int ic_shortcut_income = 2131230883;
    public static int ic_shortcut_expense = 2131230882;
    public static int ic_shortcut_statement = 2131230884;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131492893;

    public static int widget_saldo = 2131492985;
    public static int widget_quick = 2131492984;
    public static int widget_pace = 2131492983;
    public static int widget_bills = 2131492979;
    public static int widget_month_end = 2131492982;
    public static int widget_card = 2131492980;
    public static int widget_goal = 2131492981;
    public static int widget_week = 2131492986;
  }

  public static final class id {
    private id() {}

    public static int widget_root = 2131296802;
    public static int widget_balance = 2131296801;
    public static int widget_updated = 2131296803;
    public static int quick_income = 2131296653;
    public static int quick_expense = 2131296652;
    public static int pace_spent = 2131296634;
    public static int pace_per_day = 2131296633;
    public static int pace_caption = 2131296632;
    public static int pace_bar = 2131296630;
    public static int pace_bar_over = 2131296631;
    public static int bill1 = 2131296352;
    public static int bill1_title = 2131296354;
    public static int bill1_when = 2131296355;
    public static int bill1_amount = 2131296353;
    public static int bill2 = 2131296356;
    public static int bill2_title = 2131296358;
    public static int bill2_when = 2131296359;
    public static int bill2_amount = 2131296357;
    public static int bill3 = 2131296360;
    public static int bill3_title = 2131296362;
    public static int bill3_when = 2131296363;
    public static int bill3_amount = 2131296361;
    public static int bills_empty = 2131296364;
    public static int month_value = 2131296562;
    public static int month_lowest = 2131296556;
    public static int week_chart = 2131296798;
    public static int week_note = 2131296799;

    public static int card_name = 2131296376;
    public static int card_amount = 2131296374;
    public static int card_due = 2131296375;
    public static int card_stripe = 2131296377;
    public static int goal_name = 2131296482;
    public static int goal_ring = 2131296483;
    public static int goal_saved = 2131296484;
    public static int goal_target = 2131296485;
  }

  public static final class string {
    private string() {}

    public static int title_activity_main = 2131755204;
    public static int package_name = 2131755184;
    public static int custom_url_scheme = 2131755056;
    public static int app_name = 2131755036;

    public static int shortcut_income_short = 2131755197;
    public static int shortcut_income_long = 2131755196;
    public static int shortcut_expense_short = 2131755195;
    public static int shortcut_expense_long = 2131755194;
    public static int shortcut_statement_short = 2131755199;
    public static int shortcut_statement_long = 2131755198;

    public static int widget_saldo_label = 2131755224;
    public static int widget_saldo_description = 2131755222;
    public static int widget_quick_label = 2131755221;
    public static int widget_quick_description = 2131755218;
    public static int widget_pace_label = 2131755217;
    public static int widget_pace_description = 2131755216;
    public static int widget_bills_label = 2131755207;
    public static int widget_bills_description = 2131755205;
    public static int widget_bills_empty = 2131755206;
    public static int widget_quick_income = 2131755220;
    public static int widget_quick_expense = 2131755219;
    public static int widget_saldo_empty = 2131755223;
    public static int widget_month_label = 2131755215;
    public static int widget_month_description = 2131755214;
    public static int widget_card_label = 2131755210;
    public static int widget_card_description = 2131755208;
    public static int widget_card_empty = 2131755209;
    public static int widget_goal_label = 2131755213;
    public static int widget_goal_description = 2131755211;
    public static int widget_goal_empty = 2131755212;
    public static int widget_week_label = 2131755226;
    public static int widget_week_description = 2131755225;
  }
}
