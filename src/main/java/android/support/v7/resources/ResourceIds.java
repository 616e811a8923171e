/*
 * Holds named int identifiers in two nested static holder classes, DrawableIds and StringIds, and
 * has no methods, instances or mutable state. Most fields are compile-time constants, which the
 * Java compiler copies into each class that reads them. Four fields are blank finals set in static
 * initializer blocks, so each read of them goes through the field and first runs that holder's
 * initialization. Within each holder the values rise in declaration order, which is also name
 * order, in runs of consecutive numbers with jumps between runs.
 */
package android.support.v7.resources;

/**
 * Declared final, so it cannot be subclassed. It declares no constructor, so Java gives it an
 * implicit public no-argument constructor, but an instance carries nothing because every member is
 * a static nested class.
 */
public final class ResourceIds {

    /**
     * Runs from 2131230726 to 2131231325. Every value is unique in this class and ascends with
     * declaration order. Keep new entries in that order so a value's position in the list still
     * hints at its neighbours. All values stay below Integer.MAX_VALUE, 2147483647, so they fit
     * the int type with no overflow.
     */
    public static final class DrawableIds {
        /**
         * Starts an unbroken run from 2131230726 to 2131230808: 83 fields, each one above the
         * previous. Inserting a field inside the run without renumbering the rest would create a
         * duplicate value.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_mtrl_alpha = 2131230766;
        public static final int abc_list_focused_holo = 2131230767;
        public static final int abc_list_longpressed_holo = 2131230768;
        public static final int abc_list_pressed_holo_dark = 2131230769;
        public static final int abc_list_pressed_holo_light = 2131230770;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
        public static final int abc_list_selector_background_transition_holo_light = 2131230772;
        public static final int abc_list_selector_disabled_holo_dark = 2131230773;
        public static final int abc_list_selector_disabled_holo_light = 2131230774;
        public static final int abc_list_selector_holo_dark = 2131230775;
        public static final int abc_list_selector_holo_light = 2131230776;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public static final int abc_popup_background_mtrl_mult = 2131230778;
        public static final int abc_ratingbar_indicator_material = 2131230779;
        public static final int abc_ratingbar_material = 2131230780;
        public static final int abc_ratingbar_small_material = 2131230781;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
        public static final int abc_seekbar_thumb_material = 2131230787;
        public static final int abc_seekbar_tick_mark_material = 2131230788;
        public static final int abc_seekbar_track_material = 2131230789;
        public static final int abc_spinner_mtrl_am_alpha = 2131230790;
        public static final int abc_spinner_textfield_background_material = 2131230791;
        public static final int abc_switch_thumb_material = 2131230792;
        public static final int abc_switch_track_mtrl_alpha = 2131230793;
        public static final int abc_tab_indicator_material = 2131230794;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
        public static final int abc_text_cursor_material = 2131230796;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230798;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230802;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230803;
        public static final int abc_textfield_default_mtrl_alpha = 2131230804;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_material = 2131230807;
        /**
         * Closes the first run. The next field, ic_audiotrack_dark, jumps from 2131230808 to
         * 2131230949, a gap of 141, so no value can be derived from another by a fixed offset
         * across runs.
         */
        public static final int abc_vector_test = 2131230808;
        /**
         * Dark and light variants sit on adjacent values, dark first: 2131230949 and 2131230950.
         * The same pairing repeats for ic_dialog_close at 2131230964 and 2131230965.
         */
        public static final int ic_audiotrack_dark = 2131230949;
        public static final int ic_audiotrack_light = 2131230950;
        public static final int ic_dialog_close_dark = 2131230964;
        public static final int ic_dialog_close_light = 2131230965;
        /**
         * Sixteen frame-numbered fields, 00 to 15, follow value = 2131230969 + NN. For example, NN
         * = 15 gives 2131230969 + 15 = 2131230984, which matches ic_group_collapse_15.
         */
        public static final int ic_group_collapse_00 = 2131230969;
        public static final int ic_group_collapse_01 = 2131230970;
        public static final int ic_group_collapse_02 = 2131230971;
        public static final int ic_group_collapse_03 = 2131230972;
        public static final int ic_group_collapse_04 = 2131230973;
        public static final int ic_group_collapse_05 = 2131230974;
        public static final int ic_group_collapse_06 = 2131230975;
        public static final int ic_group_collapse_07 = 2131230976;
        public static final int ic_group_collapse_08 = 2131230977;
        public static final int ic_group_collapse_09 = 2131230978;
        public static final int ic_group_collapse_10 = 2131230979;
        public static final int ic_group_collapse_11 = 2131230980;
        public static final int ic_group_collapse_12 = 2131230981;
        public static final int ic_group_collapse_13 = 2131230982;
        public static final int ic_group_collapse_14 = 2131230983;
        public static final int ic_group_collapse_15 = 2131230984;
        /**
         * The expand series continues straight after collapse with value = 2131230985 + NN. NN =
         * 15 gives 2131231000. After it the numbering skips 2131231001 before the ic_media fields.
         */
        public static final int ic_group_expand_00 = 2131230985;
        public static final int ic_group_expand_01 = 2131230986;
        public static final int ic_group_expand_02 = 2131230987;
        public static final int ic_group_expand_03 = 2131230988;
        public static final int ic_group_expand_04 = 2131230989;
        public static final int ic_group_expand_05 = 2131230990;
        public static final int ic_group_expand_06 = 2131230991;
        public static final int ic_group_expand_07 = 2131230992;
        public static final int ic_group_expand_08 = 2131230993;
        public static final int ic_group_expand_09 = 2131230994;
        public static final int ic_group_expand_10 = 2131230995;
        public static final int ic_group_expand_11 = 2131230996;
        public static final int ic_group_expand_12 = 2131230997;
        public static final int ic_group_expand_13 = 2131230998;
        public static final int ic_group_expand_14 = 2131230999;
        public static final int ic_group_expand_15 = 2131231000;
        /**
         * Three dark/light pairs on consecutive values from 2131231002 to 2131231007, ordered
         * pause, play, stop. That is the alphabetical order of the middle word.
         */
        public static final int ic_media_pause_dark = 2131231002;
        public static final int ic_media_pause_light = 2131231003;
        public static final int ic_media_play_dark = 2131231004;
        public static final int ic_media_play_light = 2131231005;
        public static final int ic_media_stop_dark = 2131231006;
        public static final int ic_media_stop_light = 2131231007;
        /**
         * Thirty-one frame numbers, 00 to 30, each with a dark and a light field, so 62 values.
         * Dark is 2131231014 + 2 × NN and light is one more. For example, NN = 30 gives dark
         * 2131231014 + 60 = 2131231074 and light 2131231075.
         */
        public static final int ic_mr_button_connected_00_dark = 2131231014;
        public static final int ic_mr_button_connected_00_light = 2131231015;
        public static final int ic_mr_button_connected_01_dark = 2131231016;
        public static final int ic_mr_button_connected_01_light = 2131231017;
        public static final int ic_mr_button_connected_02_dark = 2131231018;
        public static final int ic_mr_button_connected_02_light = 2131231019;
        public static final int ic_mr_button_connected_03_dark = 2131231020;
        public static final int ic_mr_button_connected_03_light = 2131231021;
        public static final int ic_mr_button_connected_04_dark = 2131231022;
        public static final int ic_mr_button_connected_04_light = 2131231023;
        public static final int ic_mr_button_connected_05_dark = 2131231024;
        public static final int ic_mr_button_connected_05_light = 2131231025;
        public static final int ic_mr_button_connected_06_dark = 2131231026;
        public static final int ic_mr_button_connected_06_light = 2131231027;
        public static final int ic_mr_button_connected_07_dark = 2131231028;
        public static final int ic_mr_button_connected_07_light = 2131231029;
        public static final int ic_mr_button_connected_08_dark = 2131231030;
        public static final int ic_mr_button_connected_08_light = 2131231031;
        public static final int ic_mr_button_connected_09_dark = 2131231032;
        public static final int ic_mr_button_connected_09_light = 2131231033;
        public static final int ic_mr_button_connected_10_dark = 2131231034;
        public static final int ic_mr_button_connected_10_light = 2131231035;
        public static final int ic_mr_button_connected_11_dark = 2131231036;
        public static final int ic_mr_button_connected_11_light = 2131231037;
        public static final int ic_mr_button_connected_12_dark = 2131231038;
        public static final int ic_mr_button_connected_12_light = 2131231039;
        public static final int ic_mr_button_connected_13_dark = 2131231040;
        public static final int ic_mr_button_connected_13_light = 2131231041;
        public static final int ic_mr_button_connected_14_dark = 2131231042;
        public static final int ic_mr_button_connected_14_light = 2131231043;
        public static final int ic_mr_button_connected_15_dark = 2131231044;
        public static final int ic_mr_button_connected_15_light = 2131231045;
        public static final int ic_mr_button_connected_16_dark = 2131231046;
        public static final int ic_mr_button_connected_16_light = 2131231047;
        public static final int ic_mr_button_connected_17_dark = 2131231048;
        public static final int ic_mr_button_connected_17_light = 2131231049;
        public static final int ic_mr_button_connected_18_dark = 2131231050;
        public static final int ic_mr_button_connected_18_light = 2131231051;
        public static final int ic_mr_button_connected_19_dark = 2131231052;
        public static final int ic_mr_button_connected_19_light = 2131231053;
        public static final int ic_mr_button_connected_20_dark = 2131231054;
        public static final int ic_mr_button_connected_20_light = 2131231055;
        public static final int ic_mr_button_connected_21_dark = 2131231056;
        public static final int ic_mr_button_connected_21_light = 2131231057;
        public static final int ic_mr_button_connected_22_dark = 2131231058;
        public static final int ic_mr_button_connected_22_light = 2131231059;
        public static final int ic_mr_button_connected_23_dark = 2131231060;
        public static final int ic_mr_button_connected_23_light = 2131231061;
        public static final int ic_mr_button_connected_24_dark = 2131231062;
        public static final int ic_mr_button_connected_24_light = 2131231063;
        public static final int ic_mr_button_connected_25_dark = 2131231064;
        public static final int ic_mr_button_connected_25_light = 2131231065;
        public static final int ic_mr_button_connected_26_dark = 2131231066;
        public static final int ic_mr_button_connected_26_light = 2131231067;
        public static final int ic_mr_button_connected_27_dark = 2131231068;
        public static final int ic_mr_button_connected_27_light = 2131231069;
        public static final int ic_mr_button_connected_28_dark = 2131231070;
        public static final int ic_mr_button_connected_28_light = 2131231071;
        public static final int ic_mr_button_connected_29_dark = 2131231072;
        public static final int ic_mr_button_connected_29_light = 2131231073;
        public static final int ic_mr_button_connected_30_dark = 2131231074;
        public static final int ic_mr_button_connected_30_light = 2131231075;
        /**
         * Picks up right after the connected series at 2131231076 with the same layout: dark =
         * 2131231076 + 2 × NN, light = dark + 1. NN = 30 gives 2131231136 and 2131231137, and the
         * two series together cover 124 consecutive values.
         */
        public static final int ic_mr_button_connecting_00_dark = 2131231076;
        public static final int ic_mr_button_connecting_00_light = 2131231077;
        public static final int ic_mr_button_connecting_01_dark = 2131231078;
        public static final int ic_mr_button_connecting_01_light = 2131231079;
        public static final int ic_mr_button_connecting_02_dark = 2131231080;
        public static final int ic_mr_button_connecting_02_light = 2131231081;
        public static final int ic_mr_button_connecting_03_dark = 2131231082;
        public static final int ic_mr_button_connecting_03_light = 2131231083;
        public static final int ic_mr_button_connecting_04_dark = 2131231084;
        public static final int ic_mr_button_connecting_04_light = 2131231085;
        public static final int ic_mr_button_connecting_05_dark = 2131231086;
        public static final int ic_mr_button_connecting_05_light = 2131231087;
        public static final int ic_mr_button_connecting_06_dark = 2131231088;
        public static final int ic_mr_button_connecting_06_light = 2131231089;
        public static final int ic_mr_button_connecting_07_dark = 2131231090;
        public static final int ic_mr_button_connecting_07_light = 2131231091;
        public static final int ic_mr_button_connecting_08_dark = 2131231092;
        public static final int ic_mr_button_connecting_08_light = 2131231093;
        public static final int ic_mr_button_connecting_09_dark = 2131231094;
        public static final int ic_mr_button_connecting_09_light = 2131231095;
        public static final int ic_mr_button_connecting_10_dark = 2131231096;
        public static final int ic_mr_button_connecting_10_light = 2131231097;
        public static final int ic_mr_button_connecting_11_dark = 2131231098;
        public static final int ic_mr_button_connecting_11_light = 2131231099;
        public static final int ic_mr_button_connecting_12_dark = 2131231100;
        public static final int ic_mr_button_connecting_12_light = 2131231101;
        public static final int ic_mr_button_connecting_13_dark = 2131231102;
        public static final int ic_mr_button_connecting_13_light = 2131231103;
        public static final int ic_mr_button_connecting_14_dark = 2131231104;
        public static final int ic_mr_button_connecting_14_light = 2131231105;
        public static final int ic_mr_button_connecting_15_dark = 2131231106;
        public static final int ic_mr_button_connecting_15_light = 2131231107;
        public static final int ic_mr_button_connecting_16_dark = 2131231108;
        public static final int ic_mr_button_connecting_16_light = 2131231109;
        public static final int ic_mr_button_connecting_17_dark = 2131231110;
        public static final int ic_mr_button_connecting_17_light = 2131231111;
        public static final int ic_mr_button_connecting_18_dark = 2131231112;
        public static final int ic_mr_button_connecting_18_light = 2131231113;
        public static final int ic_mr_button_connecting_19_dark = 2131231114;
        public static final int ic_mr_button_connecting_19_light = 2131231115;
        public static final int ic_mr_button_connecting_20_dark = 2131231116;
        public static final int ic_mr_button_connecting_20_light = 2131231117;
        public static final int ic_mr_button_connecting_21_dark = 2131231118;
        public static final int ic_mr_button_connecting_21_light = 2131231119;
        public static final int ic_mr_button_connecting_22_dark = 2131231120;
        public static final int ic_mr_button_connecting_22_light = 2131231121;
        public static final int ic_mr_button_connecting_23_dark = 2131231122;
        public static final int ic_mr_button_connecting_23_light = 2131231123;
        public static final int ic_mr_button_connecting_24_dark = 2131231124;
        public static final int ic_mr_button_connecting_24_light = 2131231125;
        public static final int ic_mr_button_connecting_25_dark = 2131231126;
        public static final int ic_mr_button_connecting_25_light = 2131231127;
        public static final int ic_mr_button_connecting_26_dark = 2131231128;
        public static final int ic_mr_button_connecting_26_light = 2131231129;
        public static final int ic_mr_button_connecting_27_dark = 2131231130;
        public static final int ic_mr_button_connecting_27_light = 2131231131;
        public static final int ic_mr_button_connecting_28_dark = 2131231132;
        public static final int ic_mr_button_connecting_28_light = 2131231133;
        public static final int ic_mr_button_connecting_29_dark = 2131231134;
        public static final int ic_mr_button_connecting_29_light = 2131231135;
        public static final int ic_mr_button_connecting_30_dark = 2131231136;
        public static final int ic_mr_button_connecting_30_light = 2131231137;
        /**
         * Continues the same run past the numbered frames: disabled pair at 2131231138 and
         * 2131231139, disconnected pair at 2131231140 and 2131231141, and ic_mr_button_grey alone
         * at 2131231142, with no light partner.
         */
        public static final int ic_mr_button_disabled_dark = 2131231138;
        public static final int ic_mr_button_disabled_light = 2131231139;
        public static final int ic_mr_button_disconnected_dark = 2131231140;
        public static final int ic_mr_button_disconnected_light = 2131231141;
        public static final int ic_mr_button_grey = 2131231142;
        /**
         * Values follow name order rather than grouping by theme. ic_vol_type_speaker_group_dark
         * (2131231154) falls between ic_vol_type_speaker_dark (2131231153) and
         * ic_vol_type_speaker_light (2131231156), because "speaker_group" sorts before
         * "speaker_light".
         */
        public static final int ic_vol_type_speaker_dark = 2131231153;
        public static final int ic_vol_type_speaker_group_dark = 2131231154;
        public static final int ic_vol_type_speaker_group_light = 2131231155;
        public static final int ic_vol_type_speaker_light = 2131231156;
        public static final int ic_vol_type_tv_dark = 2131231157;
        public static final int ic_vol_type_tv_light = 2131231158;
        /**
         * Begins a run from 2131231204 to 2131231223 that includes the two blank finals below.
         * Their static-block values, 2131231214 and 2131231215, fill the slots between 2131231213
         * and 2131231216 and keep the run unbroken.
         */
        public static final int mr_button_connected_dark = 2131231204;
        public static final int mr_button_connected_light = 2131231205;
        public static final int mr_button_connecting_dark = 2131231206;
        public static final int mr_button_connecting_light = 2131231207;
        public static final int mr_button_dark = 2131231208;
        public static final int mr_button_light = 2131231209;
        public static final int mr_dialog_close_dark = 2131231210;
        public static final int mr_dialog_close_light = 2131231211;
        public static final int mr_dialog_material_background_dark = 2131231212;
        public static final int mr_dialog_material_background_light = 2131231213;
        /**
         * Blank final with no initializer here. The compiler requires exactly one assignment to it
         * in this class's static initializer. Because it is not a constant variable, other classes
         * read it at run time, and it cannot serve as a switch case label.
         */
        public static final int mr_group_collapse;
        /**
         * Same blank-final treatment as the field above. Reading it from another class triggers
         * initialization of DrawableIds, which runs the static block before the value is returned.
         */
        public static final int mr_group_expand;
        /**
         * Resumes direct initialization at 2131231216, one past mr_group_expand's static value.
         * From here the dark/light pairs again sit on adjacent values, through the vol_type pair
         * ending at 2131231223.
         */
        public static final int mr_media_pause_dark = 2131231216;
        public static final int mr_media_pause_light = 2131231217;
        public static final int mr_media_play_dark = 2131231218;
        public static final int mr_media_play_light = 2131231219;
        public static final int mr_media_stop_dark = 2131231220;
        public static final int mr_media_stop_light = 2131231221;
        public static final int mr_vol_type_audiotrack_dark = 2131231222;
        public static final int mr_vol_type_audiotrack_light = 2131231223;
        /**
         * Twelve consecutive values, 2131231244 to 2131231255, in name order. This run stands 21
         * above the previous run's end of 2131231223.
         */
        public static final int notification_action_background = 2131231244;
        public static final int notification_bg = 2131231245;
        public static final int notification_bg_low = 2131231246;
        public static final int notification_bg_low_normal = 2131231247;
        public static final int notification_bg_low_pressed = 2131231248;
        public static final int notification_bg_normal = 2131231249;
        public static final int notification_bg_normal_pressed = 2131231250;
        public static final int notification_icon_background = 2131231251;
        public static final int notification_template_icon_bg = 2131231252;
        public static final int notification_template_icon_low_bg = 2131231253;
        public static final int notification_tile_bg = 2131231254;
        public static final int notify_panel_notification_icon_bg = 2131231255;
        /**
         * Last run in the holder. The pair sits at 2131231324 and 2131231325, the largest values
         * in DrawableIds.
         */
        public static final int tooltip_frame_dark = 2131231324;
        public static final int tooltip_frame_light = 2131231325;

        // Assigned at class initialization, so these are not inlined as compile-time constants
        static {
            // This assignment and the one below must appear exactly once each, and before any code
            // in this class reads the fields. Removing either makes the class fail to compile
            // because a blank final would stay unassigned.
            mr_group_collapse = 2131231214;
            // Value 2131231215 sits one above mr_group_collapse and one below mr_media_pause_dark
            // at 2131231216. A clash with any declared value would produce two names for one
            // identifier without any compile error.
            mr_group_expand = 2131231215;
        }
    }

    /**
     * Holds the second set of identifiers, from 2131886103 to 2131886768. The whole range lies
     * above every DrawableIds value, so no number here is also used in the other holder. Values
     * ascend in declaration order.
     */
    public static final class StringIds {
        /**
         * Starts a run of 31 consecutive values, 2131886103 to 2131886133, ending at
         * abc_toolbar_collapse_description. Insert inside it only by renumbering the fields that
         * follow.
         */
        public static final int abc_action_bar_home_description = 2131886103;
        public static final int abc_action_bar_home_description_format = 2131886104;
        public static final int abc_action_bar_home_subtitle_description_format = 2131886105;
        public static final int abc_action_bar_up_description = 2131886106;
        public static final int abc_action_menu_overflow_description = 2131886107;
        public static final int abc_action_mode_done = 2131886108;
        public static final int abc_activity_chooser_view_see_all = 2131886109;
        public static final int abc_activitychooserview_choose_application = 2131886110;
        public static final int abc_capital_off = 2131886111;
        public static final int abc_capital_on = 2131886112;
        /**
         * Twelve font family entries occupy 2131886113 through 2131886124 in name order. body_1
         * and body_2 sort before button, and display_1 through display_4 sort before headline.
         */
        public static final int abc_font_family_body_1_material = 2131886113;
        public static final int abc_font_family_body_2_material = 2131886114;
        public static final int abc_font_family_button_material = 2131886115;
        public static final int abc_font_family_caption_material = 2131886116;
        public static final int abc_font_family_display_1_material = 2131886117;
        public static final int abc_font_family_display_2_material = 2131886118;
        public static final int abc_font_family_display_3_material = 2131886119;
        public static final int abc_font_family_display_4_material = 2131886120;
        public static final int abc_font_family_headline_material = 2131886121;
        public static final int abc_font_family_menu_material = 2131886122;
        public static final int abc_font_family_subhead_material = 2131886123;
        public static final int abc_font_family_title_material = 2131886124;
        public static final int abc_search_hint = 2131886125;
        public static final int abc_searchview_description_clear = 2131886126;
        public static final int abc_searchview_description_query = 2131886127;
        public static final int abc_searchview_description_search = 2131886128;
        public static final int abc_searchview_description_submit = 2131886129;
        public static final int abc_searchview_description_voice = 2131886130;
        public static final int abc_shareactionprovider_share_with = 2131886131;
        public static final int abc_shareactionprovider_share_with_application = 2131886132;
        public static final int abc_toolbar_collapse_description = 2131886133;
        /**
         * Second run in the holder, 21 consecutive values from 2131886474 to 2131886494. It counts
         * the two blank finals whose values are set in the static block at the end of this class.
         */
        public static final int mr_button_content_description = 2131886474;
        public static final int mr_cast_button_connected = 2131886475;
        public static final int mr_cast_button_connecting = 2131886476;
        public static final int mr_cast_button_disconnected = 2131886477;
        public static final int mr_chooser_searching = 2131886478;
        public static final int mr_chooser_title = 2131886479;
        public static final int mr_controller_album_art = 2131886480;
        public static final int mr_controller_casting_screen = 2131886481;
        public static final int mr_controller_close_description = 2131886482;
        /**
         * Blank final, so not inlined into readers. The static block gives it 2131886483, filling
         * the gap between mr_controller_close_description (2131886482) and
         * mr_controller_disconnect (2131886484).
         */
        public static final int mr_controller_collapse_group;
        public static final int mr_controller_disconnect = 2131886484;
        /**
         * Blank final whose static-block value is 2131886485, between 2131886484 and
         * mr_controller_no_info_available at 2131886486. As with the other blank finals, it cannot
         * be used as a switch case constant.
         */
        public static final int mr_controller_expand_group;
        public static final int mr_controller_no_info_available = 2131886486;
        public static final int mr_controller_no_media_selected = 2131886487;
        public static final int mr_controller_pause = 2131886488;
        public static final int mr_controller_play = 2131886489;
        public static final int mr_controller_stop = 2131886490;
        public static final int mr_controller_stop_casting = 2131886491;
        public static final int mr_controller_volume_slider = 2131886492;
        public static final int mr_system_route_name = 2131886493;
        public static final int mr_user_route_category_name = 2131886494;
        /**
         * Stands alone at 2131886677, 183 above the end of the previous run at 2131886494.
         */
        public static final int search_menu_title = 2131886677;
        /**
         * Highest value in StringIds, 2131886768, which is 91 above search_menu_title. Reading
         * this constant from another class does not initialize StringIds, because the compiler
         * copies the value in.
         */
        public static final int status_bar_notification_info_overflow = 2131886768;

        // Assigned at class initialization, so these are not inlined as compile-time constants
        static {
            // Runs when StringIds is first initialized, for example on the first read of either
            // blank final from another class. Any read of the constant fields does not trigger
            // this block.
            mr_controller_collapse_group = 2131886483;
            // Assigns the last blank final. Its value, 2131886485, together with the line above,
            // completes the consecutive run 2131886474 to 2131886494 declared earlier in this
            // class.
            mr_controller_expand_group = 2131886485;
        }
    }
}
