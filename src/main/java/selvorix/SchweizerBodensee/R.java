package selvorix.SchweizerBodensee;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int fadein=0x7f020000;
        public static final int hintergrund=0x7f020001;
        public static final int ic=0x7f020002;
        public static final int ic_menu_copy=0x7f020003;
        public static final int ic_menu_home=0x7f020004;
        public static final int ic_menu_info_details=0x7f020005;
        public static final int logo=0x7f020006;
        public static final int maske=0x7f020007;
    }
    public static final class id {
        public static final int Beenden=0x7f070003;
        public static final int Impressum=0x7f070002;
        public static final int Infos=0x7f070001;
        public static final int imageView1=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f060000;
    }
    public static final class raw {
        public static final int intro=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
