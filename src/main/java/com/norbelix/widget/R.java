package com.norbelix.widget;

public final class R {

  private R() {}

  public static final class layout {
    public static int widget_small_2x2 = 2131427751;
    public static int widget_medium_2x4 = 2131427745;
    public static int widget_preview_small = 2131427750;
    public static int widget_preview_medium = 2131427749;
    public static int widget_preview_course_row = 2131427746;
    public static int widget_preview_course_row_alt = 2131427747;
    public static int widget_preview_course_row_current = 2131427748;
    private layout() {}
  }

  public static final class id {
    public static int widget_root = 2131232291;
    public static int tv_widget_date = 2131232230;
    public static int tv_widget_week = 2131232232;
    public static int tv_widget_no_course = 2131232231;
    public static int row_course_1 = 2131232007;
    public static int row_course_2 = 2131232008;
    public static int row_course_3 = 2131232009;
    public static int row_course_4 = 2131232010;
    public static int row_course_5 = 2131232011;
    public static int tv_section_1 = 2131232213;
    public static int tv_section_2 = 2131232214;
    public static int tv_section_3 = 2131232215;
    public static int tv_section_4 = 2131232216;
    public static int tv_section_5 = 2131232217;
    public static int tv_name_1 = 2131232191;
    public static int tv_name_2 = 2131232192;
    public static int tv_name_3 = 2131232193;
    public static int tv_name_4 = 2131232194;
    public static int tv_name_5 = 2131232195;
    public static int tv_location_1 = 2131232185;
    public static int tv_location_2 = 2131232186;
    public static int tv_location_3 = 2131232187;
    public static int tv_location_4 = 2131232188;
    public static int tv_location_5 = 2131232189;
    public static int btn_widget_refresh = 2131230835;
    private id() {}
  }

  public static final class drawable {
    public static int widget_bg_card = 2131165859;
    public static int widget_bg_header = 2131165862;
    public static int widget_preview = 2131165864;
    public static int widget_refresh_bg = 2131165865;
    public static int widget_bg_empty = 2131165861;
    public static int widget_bg_section = 2131165863;
    public static int widget_bg_current = 2131165860;
    public static int widget_row_bg = 2131165866;
    public static int widget_row_bg_alt = 2131165867;
    private drawable() {}
  }

  public static final class color {
    public static int widget_text_on_header = 2131034339;
    public static int widget_text_primary = 2131034340;
    public static int widget_current_bg = 2131034331;
    public static int widget_text_secondary = 2131034341;
    public static int widget_text_disabled = 2131034337;
    public static int widget_accent = 2131034325;
    public static int widget_bg_white = 2131034329;
    public static int widget_preview_shadow = 2131034334;
    public static int widget_border = 2131034330;
    public static int widget_divider = 2131034333;
    public static int widget_refresh_bg = 2131034335;
    public static int widget_section_bg = 2131034336;
    public static int widget_accent_end = 2131034326;
    public static int widget_accent_start = 2131034327;
    public static int widget_bg_alt = 2131034328;
    public static int widget_text_week = 2131034342;
    public static int widget_text_hint = 2131034338;
    public static int widget_current_border = 2131034332;
    private color() {}
  }

  public static final class xml {
    public static int appwidget_info_small = 2131886081;
    public static int appwidget_info_medium = 2131886080;
    private xml() {}
  }

  public static final class string {
    public static int widget_label_medium = 2131690130;
    public static int widget_label_small = 2131690131;
    public static int widget_preview_week = 2131690133;
    public static int widget_description_medium = 2131690128;
    public static int widget_description_small = 2131690129;
    public static int widget_preview_date = 2131690132;
    private string() {}
  }
}
