package com.alneto.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int cl_room_bell = 2131230814;

    public static int cl_room_check = 2131230815;

    public static int cl_room_crown = 2131230816;

    public static int cl_room_info = 2131230817;

    public static int cl_room_message_circle = 2131230818;

    public static int cl_room_mic = 2131230819;

    public static int cl_room_more_horizontal = 2131230820;

    public static int cl_room_radio = 2131230821;

    public static int cl_room_shield = 2131230822;

    public static int cl_room_sparkles = 2131230823;

    public static int cl_room_users = 2131230824;

    public static int cl_room_video = 2131230825;

    public static int cl_room_volume_2 = 2131230826;

    public static int cl_room_volume_x = 2131230827;

    public static int ic_arrow_back = 2131230851;

    public static int ic_attach = 2131230852;

    public static int ic_chat = 2131230859;

    public static int ic_copy = 2131230860;

    public static int ic_delete = 2131230861;

    public static int ic_help = 2131230862;

    public static int ic_lock = 2131230863;

    public static int ic_logout = 2131230864;

    public static int ic_menu = 2131230865;

    public static int ic_microphone = 2131230866;

    public static int ic_more = 2131230867;

    public static int ic_open = 2131230868;

    public static int ic_pause = 2131230872;

    public static int ic_people = 2131230873;

    public static int ic_play = 2131230874;

    public static int ic_refresh = 2131230875;

    public static int ic_reply = 2131230876;

    public static int ic_search = 2131230877;

    public static int ic_send = 2131230878;

    public static int ic_shield = 2131230879;

    public static int ic_star = 2131230880;

    public static int ic_stop = 2131230881;

    public static int ic_video = 2131230882;

    public static int ic_wifi = 2131230883;

    public static int ic_wifi_off = 2131230884;

    public static int logo = 2131230885;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131623968;

    private string() {}
  }

  public static final class style {
    public static int Theme_ChatLive = 2131689742;

    private style() {}
  }

  public static final class xml {
    public static int shared_paths = 2131820544;

    private xml() {}
  }
}
