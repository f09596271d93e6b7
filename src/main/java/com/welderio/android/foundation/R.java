package com.welderio.android.foundation;

/** 资源 ID 常量。 */
public final class R {
    public static final class drawable {
        public static int ic_launcher_background = 2131165299;
        public static int ic_launcher_foreground = 2131165300;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int launch_tagline = 2131558462;

        private string() {}
    }

    public static final class xml {
        public static int artifact_paths = 2131755008;

        private xml() {}
    }

    public static final class style {
        public static int Theme_WeldeRioAndroid = 2131624207;

        private style() {}
    }

    private R() {}
}
