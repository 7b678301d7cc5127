package com.elraria.defybootmenu;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int logo=0x7f020001;
        public static final int stripe=0x7f020002;
        public static final int stripe_repeat=0x7f020003;
    }
    public static final class id {
        public static final int Install=0x7f070001;
        public static final int QReboot=0x7f070006;
        public static final int Reboot=0x7f070005;
        public static final int Reboot2bm=0x7f070003;
        public static final int Reboot2rv=0x7f070004;
        public static final int layout_button=0x7f070000;
        public static final int toggleButton1=0x7f070002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int boot_mode=0x7f05000b;
        public static final int bootmenu=0x7f050007;
        public static final int default_mode_title=0x7f05000c;
        public static final int install=0x7f050001;
        public static final int killall=0x7f050005;
        public static final int reboot=0x7f050004;
        public static final int reboot2rv=0x7f050003;
        public static final int recovery=0x7f050008;
        public static final int stock=0x7f050006;
        public static final int twoboot=0x7f05000a;
        public static final int twoinit=0x7f050009;
        public static final int uninstall=0x7f050002;
    }
    public static final class style {
        public static final int TextAppearance_Shadow=0x7f060000;
        public static final int Widget_Button_Long=0x7f060001;
    }
    public static final class array {
        public static final int howtoboot=0x7f040000;
        public static final int howtoboot_value=0x7f040001;
    }
}
