package com.dravabex.shequ;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int webView = 0x7f0800b6;
        public static int progressBar = 0x7f080070;
        public static int routeLoadingSpinner = 0x7f080076;
        public static int routeOverlay = 0x7f080077;
        public static int routeRetryButton = 0x7f080078;
        public static int routeStatusText = 0x7f080079;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ShuziApp = 0x7f0e010a;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {
        }
    }
}
