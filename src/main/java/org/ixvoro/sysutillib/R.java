package org.ixvoro.sysutillib;

public final class R {
    public static final class attr {
        public static final int sysutil_dividerWidth = 2130903414;
    }

    public static final class drawable {
        public static final int process_dlg_anim = 2131165362;
        public static final int process_dlg_icon_0 = 2131165363;
        public static final int process_dlg_icon_1 = 2131165364;
        public static final int process_dlg_icon_10 = 2131165365;
        public static final int process_dlg_icon_11 = 2131165366;
        public static final int process_dlg_icon_2 = 2131165367;
        public static final int process_dlg_icon_3 = 2131165368;
        public static final int process_dlg_icon_4 = 2131165369;
        public static final int process_dlg_icon_5 = 2131165370;
        public static final int process_dlg_icon_6 = 2131165371;
        public static final int process_dlg_icon_7 = 2131165372;
        public static final int process_dlg_icon_8 = 2131165373;
        public static final int process_dlg_icon_9 = 2131165374;
        public static final int progress_custom_bg = 2131165376;
    }

    public static final class id {
        public static final int message = 2131230903;
        public static final int spinnerImageView = 2131231001;
    }

    public static final class layout {
        public static final int b_progress_custom = 2131361832;
    }

    public static final class string {
        public static final int alert_dialog_cancel = 2131492895;
        public static final int alert_dialog_ok = 2131492896;
        public static final int dlg_processing = 2131492929;
        public static final int menu_settings = 2131492944;
        public static final int tag_app_from = 2131492992;
        public static final int tag_made_with = 2131492993;
        public static final int warning_failed_connectnet = 2131493021;
        public static final int warning_failed_download = 2131493022;
        public static final int warning_failed_save = 2131493023;
        public static final int warning_failed_wallpaper = 2131493024;
        public static final int warning_no_camera = 2131493025;
        public static final int warning_no_gallery = 2131493026;
        public static final int warning_no_image = 2131493027;
        public static final int warning_no_installed = 2131493028;
        public static final int warning_no_memory = 2131493029;
        public static final int warning_no_sd = 2131493030;
        public static final int warning_no_sdmemory = 2131493031;
        public static final int warning_weichat_no_installed = 2131493032;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558406;
        public static final int AppTheme = 2131558407;
        public static final int Custom_Progress = 2131558578;
    }

    public static final class styleable {
        public static final int[] SYSUtil_HorizontalListView = {16842976, 16843049, 16843685, R.attr.sysutil_dividerWidth};
        public static final int SYSUtil_HorizontalListView_android_divider = 1;
        public static final int SYSUtil_HorizontalListView_android_fadingEdgeLength = 0;
        public static final int SYSUtil_HorizontalListView_android_requiresFadingEdge = 2;
        public static final int SYSUtil_HorizontalListView_sysutil_dividerWidth = 3;
    }
}
