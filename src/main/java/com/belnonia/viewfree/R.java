package com.belnonia.viewfree;

public final class R {
    public static final class anim {
        public static final int delayed_fade_in = 0x7f040000;
        public static final int delayed_fade_out = 0x7f040001;
        public static final int fade_in = 0x7f040002;
        public static final int fade_out = 0x7f040003;
        public static final int startup = 0x7f040004;
        public static final int wiggle = 0x7f040005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int credits = 0x7f020000;
        public static final int done_credits = 0x7f020001;
        public static final int final_scene = 0x7f020002;
        public static final int icon = 0x7f020003;
        public static final int info = 0x7f020004;
        public static final int main = 0x7f020005;
        public static final int play_again = 0x7f020006;
        public static final int play_button = 0x7f020007;
        public static final int startup = 0x7f020008;
        public static final int upgrade = 0x7f020009;
    }
    public static final class id {
        public static final int app_layout = 0x7f070000;
        public static final int credits = 0x7f07000e;
        public static final int done = 0x7f07000f;
        public static final int info = 0x7f07000a;
        public static final int info_layout = 0x7f07000d;
        public static final int main = 0x7f070009;
        public static final int main_layout = 0x7f070008;
        public static final int play = 0x7f07000b;
        public static final int protag = 0x7f070005;
        public static final int reward = 0x7f070007;
        public static final int reward_bubble = 0x7f070006;
        public static final int scene_background = 0x7f070004;
        public static final int scene_container = 0x7f070003;
        public static final int scene_layout = 0x7f070001;
        public static final int scene_scroller = 0x7f070002;
        public static final int startup_layout = 0x7f070010;
        public static final int upgrade = 0x7f07000c;
    }
    public static final class layout {
        public static final int viewaclue = 0x7f030000;
    }
    public static final class raw {
        public static final int end = 0x7f050000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
}
