package com.selvara.newskit;

public final class R {
    public static final class color {
        public static final int actionbar_title_color=0x7f080008;
        public static final int black=0x7f080016;
        public static final int blue=0x7f080018;
        public static final int cell_color=0x7f080026;
        public static final int cell_selected=0x7f08001e;
        public static final int darkgray=0x7f08001c;
        public static final int dashboard_item=0x7f080006;
        public static final int dimgray=0x7f08001d;
        public static final int error_header_backgroud=0x7f080011;
        public static final int error_header_foregroud=0x7f080012;
        public static final int error_label_foregroud=0x7f080013;
        public static final int event_cell_place=0x7f080009;
        public static final int event_cell_time=0x7f08000b;
        public static final int event_cell_title=0x7f08000a;
        public static final int green=0x7f080019;
        public static final int lightgray=0x7f08001b;
        public static final int local_pink=0x7f080014;
        public static final int place_cell_address=0x7f08000c;
        public static final int place_cell_name=0x7f08000d;
        public static final int place_cell_related_events=0x7f08000e;
        public static final int red=0x7f080017;
        public static final int refresh_header_backgroud=0x7f08000f;
        public static final int refresh_header_foregroud=0x7f080010;
        public static final int section_header_title=0x7f080007;
        public static final int verylightgray=0x7f08001a;
        public static final int white=0x7f080015;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020084;
        public static final int newskit_entry_cell_arrow=0x7f02008a;
        public static final int placeholder=0x7f02008b;
    }
    public static final class id {
        public static final int newskit_entry_cell_date=0x7f06004e;
        public static final int newskit_entry_cell_icon=0x7f06004c;
        public static final int newskit_entry_cell_new=0x7f06004f;
        public static final int newskit_entry_cell_title=0x7f06004d;
    }
    public static final class layout {
        public static final int main=0x7f030021;
        public static final int newskit_default_list_entry_cell=0x7f030022;
    }
    public static final class string {
        public static final int app_name=0x7f0b000d;
        public static final int newskit_entry_cell_new=0x7f0b000e;
    }
}
