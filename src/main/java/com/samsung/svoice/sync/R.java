package com.samsung.svoice.sync;

public final class R {
    public static final class array {
        public static final int appCustomIdArr=0x7f040000;
        public static final int appPackageNameArr=0x7f040001;
        public static final int lang_iso_chinese_models=0x7f040002;
        public static final int languages_iso=0x7f040003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int stat_sys_warning=0x7f020000;
        public static final int svoice=0x7f020001;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int call_callback=0x7f030010;
        public static final int call_fax_home=0x7f030011;
        public static final int call_fax_work=0x7f030012;
        public static final int call_home=0x7f030013;
        public static final int call_mobile=0x7f030014;
        public static final int call_other=0x7f030015;
        public static final int call_pager=0x7f030016;
        public static final int call_work=0x7f030017;
        public static final int contactsFavoritesLabel=0x7f030005;
        public static final int email_home=0x7f030018;
        public static final int email_other=0x7f030019;
        public static final int email_work=0x7f03001a;
        public static final int emergency_contacts=0x7f030006;
        public static final int event_anniversary=0x7f03001b;
        public static final int event_birthday=0x7f03001c;
        public static final int event_other=0x7f03001d;
        public static final int home_type=0x7f030007;
        public static final int map_home=0x7f03001e;
        public static final int map_other=0x7f03001f;
        public static final int map_work=0x7f030020;
        public static final int my_contacts=0x7f030008;
        public static final int not_assigned=0x7f030009;
        public static final int permission_content_message=0x7f030001;
        public static final int permission_content_message_preview=0x7f030002;
        public static final int permission_content_title=0x7f030003;
        public static final int private_type=0x7f03000a;
        public static final int settings=0x7f030004;
        public static final int system_group_coworker=0x7f03000b;
        public static final int system_group_family=0x7f03000c;
        public static final int system_group_friend=0x7f03000d;
        public static final int system_group_my_contacts=0x7f03000e;
        public static final int unknown=0x7f03000f;
    }
}
