package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296280;
        public static final int async = 2131296309;
        public static final int blocking = 2131296315;
        public static final int chronometer = 2131296332;
        public static final int forever = 2131296406;
        public static final int ghost_view = 2131296409;
        public static final int icon = 2131296417;
        public static final int icon_group = 2131296418;
        public static final int info = 2131296422;
        public static final int italic = 2131296423;
        public static final int line1 = 2131296430;
        public static final int line3 = 2131296431;
        public static final int normal = 2131296459;
        public static final int notification_background = 2131296460;
        public static final int notification_main_column = 2131296461;
        public static final int notification_main_column_container = 2131296462;
        public static final int parent_matrix = 2131296469;
        public static final int right_icon = 2131296481;
        public static final int right_side = 2131296482;
        public static final int save_image_matrix = 2131296485;
        public static final int save_non_transition_alpha;
        public static final int save_scale_type = 2131296487;
        public static final int tag_transition_group = 2131296536;
        public static final int text = 2131296542;
        public static final int text2 = 2131296543;
        public static final int time = 2131296550;
        public static final int title = 2131296552;
        public static final int transition_current_scene;
        public static final int transition_layout_save;
        public static final int transition_position = 2131296561;
        public static final int transition_scene_layoutid_cache = 2131296562;
        public static final int transition_transform = 2131296563;

        static {
            save_non_transition_alpha = 2131296486;
            transition_current_scene = 2131296559;
            transition_layout_save = 2131296560;
        }
    }
}
