/*
 * Gathers resource identifiers from the app's generated R class into nested classes by kind
 * (strings, layouts, view IDs, styles, drawables, dimensions, colors, integers and styleables), so
 * other code can refer to them through a single class. Each constant takes the R value of the same
 * name, so renaming or removing a resource means changing the matching line here, or this class
 * stops compiling. The values are IDs assigned by the resource build, not the resources
 * themselves. They can differ between builds, so they should not be stored or sent anywhere that
 * outlives one installation.
 */
package com.calmelin.utils;

import com.quanma.smarthome.R;

/** Lists the resource IDs of common resources within the app */
public final class ResourceIds
{
    /** String resource IDs */
    public static final class StringIds
    {
        /**
         * Each StringIds value is an ID, not text. Resolve it with Context.getString or
         * Resources.getString, which throw Resources.NotFoundException if no such string exists in
         * the running package.
         */
        public static final int cancel = R.string.cancel;

        public static final int confirm = R.string.confirm;

        public static final int load_data_hint = R.string.load_data_hint;

        public static final int alert = R.string.alert;

        public static final int message_notify = R.string.message_notify;

        public static final int crash_alert = R.string.crash_alert;

        public static final int company_prefix = R.string.company_prefix;

        public static final int setting = R.string.setting;

        public static final int permission_notify = R.string.permission_notify;

        public static final int permission_msg = R.string.permission_msg;

        /**
         * The constants from here to the end of StringIds come from the merged resources just like
         * the app's own strings above. They resolve the same way, and each one compiles only while
         * a resource of that exact name exists.
         */
        public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;
        public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
        public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
        public static final int abc_action_mode_done = R.string.abc_action_mode_done;
        public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
        public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
        public static final int abc_capital_off = R.string.abc_capital_off;
        public static final int abc_capital_on = R.string.abc_capital_on;
        public static final int abc_font_family_body_1_material = R.string.abc_font_family_body_1_material;
        public static final int abc_font_family_body_2_material = R.string.abc_font_family_body_2_material;
        public static final int abc_font_family_button_material = R.string.abc_font_family_button_material;
        public static final int abc_font_family_caption_material = R.string.abc_font_family_caption_material;
        public static final int abc_font_family_display_1_material = R.string.abc_font_family_display_1_material;
        public static final int abc_font_family_display_2_material = R.string.abc_font_family_display_2_material;
        public static final int abc_font_family_display_3_material = R.string.abc_font_family_display_3_material;
        public static final int abc_font_family_display_4_material = R.string.abc_font_family_display_4_material;
        public static final int abc_font_family_headline_material = R.string.abc_font_family_headline_material;
        public static final int abc_font_family_menu_material = R.string.abc_font_family_menu_material;
        public static final int abc_font_family_subhead_material = R.string.abc_font_family_subhead_material;
        public static final int abc_font_family_title_material = R.string.abc_font_family_title_material;
        public static final int abc_menu_alt_shortcut_label = R.string.abc_menu_alt_shortcut_label;
        public static final int abc_menu_ctrl_shortcut_label = R.string.abc_menu_ctrl_shortcut_label;
        public static final int abc_menu_delete_shortcut_label = R.string.abc_menu_delete_shortcut_label;
        public static final int abc_menu_enter_shortcut_label = R.string.abc_menu_enter_shortcut_label;
        public static final int abc_menu_function_shortcut_label = R.string.abc_menu_function_shortcut_label;
        public static final int abc_menu_meta_shortcut_label = R.string.abc_menu_meta_shortcut_label;
        public static final int abc_menu_shift_shortcut_label = R.string.abc_menu_shift_shortcut_label;
        public static final int abc_menu_space_shortcut_label = R.string.abc_menu_space_shortcut_label;
        public static final int abc_menu_sym_shortcut_label = R.string.abc_menu_sym_shortcut_label;
        public static final int abc_prepend_shortcut_label = R.string.abc_prepend_shortcut_label;
        public static final int abc_search_hint = R.string.abc_search_hint;
        public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
        public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
        public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
        public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
        public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
        public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
        public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
        public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;
        public static final int appbar_scrolling_view_behavior = R.string.appbar_scrolling_view_behavior;
        public static final int bottom_sheet_behavior = R.string.bottom_sheet_behavior;
        public static final int character_counter_content_description = R.string.character_counter_content_description;
        public static final int character_counter_pattern = R.string.character_counter_pattern;
        public static final int default_scroll_format = R.string.default_scroll_format;
        public static final int fab_transformation_scrim_behavior = R.string.fab_transformation_scrim_behavior;
        public static final int fab_transformation_sheet_behavior = R.string.fab_transformation_sheet_behavior;
        public static final int hide_bottom_view_on_scroll_behavior = R.string.hide_bottom_view_on_scroll_behavior;
        public static final int mtrl_chip_close_icon_content_description = R.string.mtrl_chip_close_icon_content_description;
        public static final int password_toggle_content_description = R.string.password_toggle_content_description;
        public static final int path_password_eye = R.string.path_password_eye;
        public static final int path_password_eye_mask_strike_through = R.string.path_password_eye_mask_strike_through;
        public static final int path_password_eye_mask_visible = R.string.path_password_eye_mask_visible;
        public static final int path_password_strike_through = R.string.path_password_strike_through;
        public static final int scene_none = R.string.scene_none;
        public static final int search_menu_title = R.string.search_menu_title;
        /**
         * Last StringIds entry. Any string added to the resources must also get a line in this
         * class before callers can reach it through StringIds.
         */
        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    }

    /** Layout resource IDs */
    public static final class LayoutIds
    {
        /**
         * Layout IDs are what LayoutInflater.inflate and Activity.setContentView take. Inflating
         * creates the view tree that the ViewIds below are looked up in.
         */
        public static final int dialog_alert_view = R.layout.dialog_alert_view;
        public static final int edit_layout = R.layout.edit_layout;
        public static final int material_dialog_layout = R.layout.material_dialog_layout;
        public static final int progressbar_layout = R.layout.progressbar_layout;
        public static final int recyclerview_item_layout = R.layout.recyclerview_item_layout;
    }

    /** View resource IDs */
    public static final class ViewIds
    {
        /**
         * View IDs are meant for findViewById on a tree inflated from one of the layouts above.
         * findViewById returns null when the ID is not present in that tree, so the matching
         * layout must be the one inflated.
         */
        public static final int btn_negative = R.id.btn_negative;
        public static final int btn_neutral = R.id.btn_neutral;
        public static final int btn_positive = R.id.btn_positive;
        /**
         * Comes from R.id, not R.layout, and so is a different number from LayoutIds.edit_layout
         * despite the same name. Passing it to inflate, or the layout one to findViewById, still
         * compiles but fails at run time.
         */
        public static final int edit_layout = R.id.edit_layout;
        public static final int edit_text = R.id.edit_text;
        public static final int layout1_ensure = R.id.layout1_ensure;
        public static final int layout2_cancel = R.id.layout2_cancel;
        public static final int layout2_ensure = R.id.layout2_ensure;
        public static final int layout_one = R.id.layout_one;
        public static final int layout_two = R.id.layout_two;
        public static final int ll_bottom_layout = R.id.ll_bottom_layout;
        public static final int ll_content_layout = R.id.ll_content_layout;
        public static final int ll_material_layout = R.id.ll_material_layout;
        public static final int nodeview_flash = R.id.nodeview_flash;
        public static final int nodeview_icon = R.id.nodeview_icon;
        public static final int nodeview_name = R.id.nodeview_name;
        public static final int nodeview_state = R.id.nodeview_state;
        public static final int progress_title = R.id.progress_title;
        public static final int progress_view = R.id.progress_view;
        public static final int statusbar_menu = R.id.statusbar_menu;
        public static final int text_view = R.id.text_view;
        public static final int tv_message = R.id.tv_message;
        public static final int tv_title = R.id.tv_title;
        public static final int txt_hint = R.id.txt_hint;
        public static final int txt_title = R.id.txt_title;
    }

    /** Style resource IDs */
    public static final class StyleIds
    {
        /**
         * Style IDs are the kind of value a Dialog constructor's theme argument or a view's style
         * attributes expect. They are not attribute values and can't be read as colors or sizes.
         */
        public static final int BottomSheetDialogStyle = R.style.BottomSheetDialogStyle;
        public static final int Dialog = R.style.Dialog;
        public static final int MaterialDialogStyle = R.style.MaterialDialogStyle;
    }

    /** Drawable resource IDs */
    public static final class DrawableIds
    {
        /**
         * Drawable IDs are resolved through Resources or ContextCompat.getDrawable, or passed
         * straight to methods such as setBackgroundResource or setImageResource.
         */
        public static final int bottom_sheet_dialog_shape = R.drawable.bottom_sheet_dialog_shape;
        public static final int node_flash = R.drawable.node_flash;
    }

    /** Dimension resource IDs */
    public static final class DimenIds
    {
        /**
         * Resolve with getDimensionPixelSize or getDimension, which convert the declared unit to
         * pixels for the current screen density.
         */
        public static final int content_title_paddingLeft = R.dimen.content_title_paddingLeft;
    }

    /** Color resource IDs */
    public static final class Colors
    {
        /**
         * These are color resource IDs, not ARGB values. Passing one directly to a method that
         * takes a color int paints an arbitrary color, so resolve it first with
         * ContextCompat.getColor or Resources.getColor.
         */
        public static final int focus_highlight = R.color.focus_highlight;
        public static final int widget_accent = R.color.widget_accent;
        public static final int widget_off = R.color.widget_off;
        public static final int widget_surface = R.color.widget_surface;
        public static final int widget_text = R.color.widget_text;
    }

    /** Integer resource IDs */
    public static final class integer
    {
        /**
         * Resolve with Resources.getInteger to get the stored number; the ID itself is not the
         * value.
         */
        public static final int default_txt_size = R.integer.default_txt_size;
    }

    /** Styleable attribute IDs */
    public static final class Styleables
    {
        /**
         * This field refers to the same array object as R.styleable.NodeView, so writing into it
         * would change it for every user. It is the attribute set passed to
         * obtainStyledAttributes, and the returned TypedArray should be recycled after reading.
         */
        public static final int[] NodeView = R.styleable.NodeView;
        /**
         * The NodeView_ constants are index positions into the NodeView array. They are valid only
         * on a TypedArray obtained with NodeView, for example as the index argument of getBoolean
         * or getString.
         */
        public static final int NodeView_click_effect = R.styleable.NodeView_click_effect;
        public static final int NodeView_enable_click_effect = R.styleable.NodeView_enable_click_effect;
        public static final int NodeView_image_src = R.styleable.NodeView_image_src;
        public static final int NodeView_node_name = R.styleable.NodeView_node_name;
        /**
         * Plays the same role for StatusBarView as NodeView does above, and shares the same rule
         * that its elements must not be changed.
         */
        public static final int[] StatusBarView = R.styleable.StatusBarView;
        /**
         * These indices are positions within StatusBarView. Using one on a TypedArray obtained
         * with NodeView reads a different attribute, or goes past the end of the array.
         */
        public static final int StatusBarView_lightNum = R.styleable.StatusBarView_lightNum;
        public static final int StatusBarView_loginType = R.styleable.StatusBarView_loginType;
        public static final int StatusBarView_roomName = R.styleable.StatusBarView_roomName;
        public static final int StatusBarView_userNum = R.styleable.StatusBarView_userNum;
    }
}
