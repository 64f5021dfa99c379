package com.brarotra.throne.resources;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static final int count = 2131165253;
        public static final int grid_view = 2131165270;
        public static final int leftBtn = 2131165284;
        public static final int rightBtn = 2131165309;
        public static final int title = 2131165351;
    }
    public static final class integer {
        private integer() {}
        public static final int google_play_services_version = 2131230724;
    }
    public static final class layout {
        private layout() {}
        public static final int image_chooser = 2131296291;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 2131361831;
        public static final int google_app_id = 2131361879;
        public static final int need_save_perm = 2131361883;
        public static final int no_perm = 2131361884;
        public static final int no_perm_img = 2131361885;
        public static final int perm_tip = 2131361888;
    }
    public static final class drawable {
        private drawable() {}
        public static final int wao_notify_s = 2131099796;
    }
    public static final class xml {
        private xml() {}
        public static final int network_security_config = 2131558400;
    }
}
