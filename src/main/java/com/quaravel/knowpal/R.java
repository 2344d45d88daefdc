package com.quaravel.knowpal;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2130837506;

    public static int purple_200 = 2130837511;

    public static int purple_500 = 2130837512;

    public static int purple_700 = 2130837513;

    public static int teal_200 = 2130837514;

    public static int teal_700 = 2130837515;

    public static int white = 2130837518;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_about = 2130968576;

    public static int ic_ai = 2130968577;

    public static int ic_ai_copilot = 2130968578;

    public static int ic_bulb = 2130968579;

    public static int ic_chevron_left = 2130968586;

    public static int ic_chevron_right = 2130968587;

    public static int ic_copy = 2130968588;

    public static int ic_delete = 2130968589;

    public static int ic_diamond = 2130968590;

    public static int ic_discover = 2130968591;

    public static int ic_emotion_knowledge = 2130968592;

    public static int ic_expert = 2130968593;

    public static int ic_feedback = 2130968594;

    public static int ic_home = 2130968595;

    public static int ic_human = 2130968596;

    public static int ic_launcher_background = 2130968597;

    public static int ic_launcher_foreground = 2130968598;

    public static int ic_legal = 2130968599;

    public static int ic_legal_record = 2130968600;

    public static int ic_list = 2130968601;

    public static int ic_lock = 2130968602;

    public static int ic_messages = 2130968603;

    public static int ic_privacy = 2130968604;

    public static int ic_profile = 2130968605;

    public static int ic_quote = 2130968606;

    public static int ic_relation_assess = 2130968607;

    public static int ic_relation_record = 2130968608;

    public static int ic_retract = 2130968609;

    public static int ic_select_text = 2130968610;

    public static int ic_send = 2130968611;

    public static int ic_settings = 2130968612;

    public static int ic_thumb_down = 2130968613;

    public static int ic_thumb_up = 2130968614;

    public static int ic_user = 2130968615;

    public static int ic_voice = 2130968616;

    public static int ic_wechat = 2130968617;

    public static int zhiban_logo = 2130968631;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296259;
  }

  public static final class style {
    private style() {}

    public static int Theme_KnowPal = 2131361801;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int file_paths = 2131492866;
  }
}
