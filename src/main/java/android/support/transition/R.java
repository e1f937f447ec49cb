package android.support.transition;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130903192;
        public static final int fontProviderAuthority = 2130903194;
        public static final int fontProviderCerts = 2130903195;
        public static final int fontProviderFetchStrategy = 2130903196;
        public static final int fontProviderFetchTimeout = 2130903197;
        public static final int fontProviderPackage = 2130903198;
        public static final int fontProviderQuery = 2130903199;
        public static final int fontStyle = 2130903200;
        public static final int fontWeight = 2130903201;

        private attr() {
        }
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034196;
        public static final int notification_icon_bg_color = 2131034197;
        public static final int ripple_material_light = 2131034208;
        public static final int secondary_text_default_material_light = 2131034210;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099725;
        public static final int compat_button_inset_vertical_material = 2131099726;
        public static final int compat_button_padding_horizontal_material = 2131099727;
        public static final int compat_button_padding_vertical_material = 2131099728;
        public static final int compat_control_corner_material = 2131099729;
        public static final int notification_action_icon_size = 2131099783;
        public static final int notification_action_text_size = 2131099784;
        public static final int notification_big_circle_margin = 2131099785;
        public static final int notification_content_margin_start = 2131099786;
        public static final int notification_large_icon_height = 2131099787;
        public static final int notification_large_icon_width = 2131099788;
        public static final int notification_main_column_padding_top = 2131099789;
        public static final int notification_media_narrow_margin = 2131099790;
        public static final int notification_right_icon_size = 2131099791;
        public static final int notification_right_side_padding_top = 2131099792;
        public static final int notification_small_icon_background_padding = 2131099793;
        public static final int notification_small_icon_size_as_large = 2131099794;
        public static final int notification_subtext_size = 2131099795;
        public static final int notification_top_pad = 2131099796;
        public static final int notification_top_pad_large_text = 2131099797;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165312;
        public static final int notification_bg = 2131165313;
        public static final int notification_bg_low = 2131165314;
        public static final int notification_bg_low_normal = 2131165315;
        public static final int notification_bg_low_pressed = 2131165316;
        public static final int notification_bg_normal = 2131165317;
        public static final int notification_bg_normal_pressed = 2131165318;
        public static final int notification_icon_background = 2131165319;
        public static final int notification_template_icon_bg = 2131165320;
        public static final int notification_template_icon_low_bg = 2131165321;
        public static final int notification_tile_bg = 2131165322;
        public static final int notify_panel_notification_icon_bg = 2131165323;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230735;
        public static final int action_divider = 2131230737;
        public static final int action_image = 2131230738;
        public static final int action_text = 2131230744;
        public static final int actions = 2131230745;
        public static final int async = 2131230751;
        public static final int blocking = 2131230756;
        public static final int chronometer = 2131230770;
        public static final int forever = 2131230805;
        public static final int ghost_view = 2131230806;
        public static final int icon = 2131230813;
        public static final int icon_group = 2131230814;
        public static final int info = 2131230830;
        public static final int italic = 2131230832;
        public static final int line1 = 2131230850;
        public static final int line3 = 2131230851;
        public static final int normal = 2131230870;
        public static final int notification_background = 2131230871;
        public static final int notification_main_column = 2131230872;
        public static final int notification_main_column_container = 2131230873;
        public static final int parent_matrix = 2131230881;
        public static final int right_icon = 2131230890;
        public static final int right_side = 2131230891;
        public static final int save_image_matrix = 2131230892;
        public static final int save_non_transition_alpha = 2131230893;
        public static final int save_scale_type = 2131230894;
        public static final int tag_transition_group = 2131230941;
        public static final int text = 2131230942;
        public static final int text2 = 2131230943;
        public static final int time = 2131230972;
        public static final int title = 2131230973;
        public static final int transition_current_scene = 2131230980;
        public static final int transition_layout_save = 2131230981;
        public static final int transition_position = 2131230982;
        public static final int transition_scene_layoutid_cache = 2131230983;
        public static final int transition_transform = 2131230984;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296265;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361860;
        public static final int notification_action_tombstone = 2131361861;
        public static final int notification_template_custom_big = 2131361868;
        public static final int notification_template_icon_group = 2131361869;
        public static final int notification_template_part_chronometer = 2131361873;
        public static final int notification_template_part_time = 2131361874;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558464;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624175;
        public static final int TextAppearance_Compat_Notification_Info = 2131624176;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624178;
        public static final int TextAppearance_Compat_Notification_Time = 2131624181;
        public static final int TextAppearance_Compat_Notification_Title = 2131624183;
        public static final int Widget_Compat_NotificationActionContainer = 2131624303;
        public static final int Widget_Compat_NotificationActionText = 2131624304;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130903194, 2130903195, 2130903196, 2130903197, 2130903198, 2130903199};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130903192, 2130903200, 2130903201};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;

        private styleable() {
        }
    }

}
