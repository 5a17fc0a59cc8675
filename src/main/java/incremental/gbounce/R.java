package incremental.gbounce;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int desert_atlas=0x7f020000;
        public static final int desert_background=0x7f020001;
        public static final int desert_tile=0x7f020002;
        public static final int extra2_atlas=0x7f020003;
        public static final int extra_atlas=0x7f020004;
        public static final int final_atlas=0x7f020005;
        public static final int font=0x7f020006;
        public static final int garden_atlas=0x7f020007;
        public static final int garden_background=0x7f020008;
        public static final int garden_tile=0x7f020009;
        public static final int hell_atlas=0x7f02000a;
        public static final int hell_background=0x7f02000b;
        public static final int hell_tile=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int icon_o=0x7f02000e;
        public static final int intro_atlas=0x7f02000f;
        public static final int jungle_atlas=0x7f020010;
        public static final int jungle_background=0x7f020011;
        public static final int jungle_tile=0x7f020012;
        public static final int loading_logo=0x7f020013;
        public static final int map1_atlas=0x7f020014;
        public static final int map2_atlas=0x7f020015;
        public static final int meniu_atlas=0x7f020016;
        public static final int quad=0x7f020017;
        public static final int ruin_atlas=0x7f020018;
        public static final int ruin_background=0x7f020019;
        public static final int ruin_tile=0x7f02001a;
        public static final int sea_atlas=0x7f02001b;
        public static final int sea_background=0x7f02001c;
        public static final int sea_tile=0x7f02001d;
        public static final int snow_atlas=0x7f02001e;
        public static final int snow_background=0x7f02001f;
        public static final int snow_tile=0x7f020020;
        public static final int splash_gbounce=0x7f020021;
        public static final int splash_tomcat=0x7f020022;
        public static final int title=0x7f020023;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int atlas_list=0x7f040000;
        public static final int bonus_level_chaos=0x7f040001;
        public static final int bonus_level_chaos_o=0x7f040002;
        public static final int default_times=0x7f040003;
        public static final int desert=0x7f040004;
        public static final int desert_1=0x7f040005;
        public static final int desert_1_canyon=0x7f040006;
        public static final int desert_2_barrens=0x7f040007;
        public static final int desert_3_green_desert=0x7f040008;
        public static final int desert_4_tunnels=0x7f040009;
        public static final int desert_5_hills=0x7f04000a;
        public static final int extra=0x7f04000b;
        public static final int extra_2=0x7f04000c;
        public static final int garden=0x7f04000d;
        public static final int garden_1=0x7f04000e;
        public static final int garden_1_garden=0x7f04000f;
        public static final int garden_1_garden_o=0x7f040010;
        public static final int garden_2_joyride=0x7f040011;
        public static final int garden_3_vineyard=0x7f040012;
        public static final int garden_4_underhill=0x7f040013;
        public static final int garden_5_orchard=0x7f040014;
        public static final int hell=0x7f040015;
        public static final int hell_1_rings_of_hell=0x7f040016;
        public static final int hell_2_wasteland=0x7f040017;
        public static final int hell_3_hells_bowls=0x7f040018;
        public static final int hell_4_hellfire=0x7f040019;
        public static final int hell_5_damnation=0x7f04001a;
        public static final int hell_atlas_01=0x7f04001b;
        public static final int intro=0x7f04001c;
        public static final int item_library=0x7f04001d;
        public static final int item_library_o=0x7f04001e;
        public static final int jungle=0x7f04001f;
        public static final int jungle_1=0x7f040020;
        public static final int jungle_1_dense_foilage=0x7f040021;
        public static final int jungle_2_big_tree=0x7f040022;
        public static final int jungle_3_nesting_grounds=0x7f040023;
        public static final int jungle_4_blooming_forest=0x7f040024;
        public static final int jungle_5_treetop=0x7f040025;
        public static final int levels=0x7f040026;
        public static final int loading=0x7f040027;
        public static final int main_menu=0x7f040028;
        public static final int map1=0x7f040029;
        public static final int map2=0x7f04002a;
        public static final int map_world=0x7f04002b;
        public static final int menu=0x7f04002c;
        public static final int menu_tap=0x7f04002d;
        public static final int moon_prison=0x7f04002e;
        public static final int outro=0x7f04002f;
        public static final int ruin_1=0x7f040030;
        public static final int ruin_1_old_stones=0x7f040031;
        public static final int ruin_2_over_the_wall=0x7f040032;
        public static final int ruin_3_the_gallery=0x7f040033;
        public static final int ruin_4_the_descent=0x7f040034;
        public static final int ruin_5_the_dungeon=0x7f040035;
        public static final int ruins=0x7f040036;
        public static final int sea_1=0x7f040037;
        public static final int sea_1_caves=0x7f040038;
        public static final int sea_1_caves_o=0x7f040039;
        public static final int sea_2_corals=0x7f04003a;
        public static final int sea_3_big_fossil=0x7f04003b;
        public static final int sea_3_big_fossil_o=0x7f04003c;
        public static final int sea_4_great_shell=0x7f04003d;
        public static final int sea_4_great_shell_o=0x7f04003e;
        public static final int sea_5_deep_rift=0x7f04003f;
        public static final int sea_5_deep_rift_o=0x7f040040;
        public static final int snow=0x7f040041;
        public static final int snow_1=0x7f040042;
        public static final int snow_1_icecap=0x7f040043;
        public static final int snow_1_icecap_o=0x7f040044;
        public static final int snow_2_snowfall=0x7f040045;
        public static final int snow_3_avalanche=0x7f040046;
        public static final int snow_4_iceage=0x7f040047;
        public static final int snow_5_mountains=0x7f040048;
        public static final int star=0x7f040049;
        public static final int tutorial_1=0x7f04004a;
        public static final int water=0x7f04004b;
        public static final int worlds=0x7f04004c;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
