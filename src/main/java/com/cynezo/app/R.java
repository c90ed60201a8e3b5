package com.cynezo.app;

/**
 * Identifiants des ressources du projet.
 */
public final class R {

    private R() { /* non instanciable */ }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f03001b;

        private drawable() { }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;

        private color() { }
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f070000;

        private mipmap() { }
    }
}
