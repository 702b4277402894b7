package com.selvara.forms;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020084;
    }
    public static final class layout {
        public static final int main=0x7f030021;
    }
    public static final class string {
        public static final int action_settings=0x7f0b000f;
        public static final int app_name=0x7f0b000d;
        public static final int hello_world=0x7f0b0010;
    }
    public static final class dimen {
    	public static final int activity_horizontal_margin=0x7f09000f;		
		public static final int activity_vertical_margin=0x7f090010;
    }
	public static final class style {
		public static final int AppBaseTheme=0x7f0c0059;
	    public static final int AppTheme=0x7f0c005a;
	}
}
