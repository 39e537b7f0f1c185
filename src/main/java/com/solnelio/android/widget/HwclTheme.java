/*
 * Maps each themed element of the candidate list to a drawable or color resource ID for the color
 * set chosen in the core settings. The constructor reads the active set once and keeps it within
 * the valid columns. Every getter then indexes the static table by its row constant and that
 * column, so an instance returns the same IDs for its whole life, and a changed setting needs a
 * new instance.
 */
package com.solnelio.android.widget;

import com.solnelio.android.connect.R;
import com.solnelio.android.jni.SwypeCore;

public class HwclTheme
{

	// color set definitions
	public static final int  DARK_COLOR_SET = 0;
	public static final int  LIGHT_COLOR_SET = 1; 
	public static final int  GREENHIGHLITE_COLOR_SET = 2;
	/**
	 * Upper bound the constructor checks the setting against; it must equal the number of entries
	 * in each row, or a setting that passes the check could index past the end of a row.
	 */
	public static final int COLOR_SET_COUNT = 3;
		
	// constants for various resource types
	private static final int    BACKGROUND_IMAGE = 0;
	/**
	 * Row indices into theme_settings; each value must match the position of its row in the table,
	 * so rows and constants must be reordered together.
	 */
	private static final int    PLAINTEXT_COLOR = 1;
	private static final int    DEFAULT_WORD_COLOR = 2;
	private static final int    PRESSED_WORD_COLOR = 3;
	private static final int    JAPANESE_SPELLING_TEXT_COLOR = 4;
	private static final int    TAPPED_HIGHLIGHT_IMAGE = 5;
	private static final int    DIVIDER_HIGHLIGHT_IMAGE = 6;
	private static final int    LOCK_IMAGE = 7;
	private static final int    SELECTION_IMAGE = 8;
	private static final int    ADD_WORD_IMAGE = 9;
	private static final int              SWYPE_KEY_IMAGE = 10;
	private static final int              NWP_WORD_COLOR = 11;
	
	// an array to map the various resources to their corresponding settings for each skin
	
	// specifies resource IDs for each resource type (D,L,GH)
	private static final int theme_settings[][] = 
	{
		// Background image
		{
			R.drawable.hwcl_dark_background, 		
			R.drawable.hwcl_light_background,	
			R.drawable.hwcl_greenhighlight_background
		},
		
		// Plain text color
		{
			R.color.hwcl_dark_plain_text,	
			R.color.hwcl_light_plain_text,
			R.color.hwcl_green_highlight_plain_text
		},
		// Default word color
		{
			R.color.hwcl_dark_default_text,
			R.color.hwcl_light_default_text,
			R.color.hwcl_green_highlight_default_text
		},
		// pressed word color
		{
			R.color.hwcl_dark_default_text,
			R.color.hwcl_light_pressed_text,
			R.color.hwcl_green_highlight_pressed_text
		},
		// JapaneseSpellingTextColor
		{
			R.color.japanese_spelling_text_normal,
			R.color.japanese_spelling_text_normal,
			R.color.japanese_spelling_text_normal
		},
		// Tapped highlight
		{
			R.drawable.hwcl_dark_tapped,
			R.drawable.hwcl_light_tapped,
			R.drawable.hwcl_greenhighlight_tapped
		},
		// Divider highlight
		{
			R.drawable.hwcl_dark_divider,					
			R.drawable.hwcl_light_divider,	
			R.drawable.hwcl_greenhighlight_divider
		},
		//	Lock
		{
			R.drawable.hwcl_dark_lock,
			R.drawable.hwcl_light_lock,
			R.drawable.hwcl_dark_lock,
		},
		// Pressed button highlight
		{
			R.drawable.hwcl_dark_pressed,
			R.drawable.hwcl_light_pressed,
			R.drawable.hwcl_greenhighlight_pressed,
		},
		//	Add word button icon
		{
			R.drawable.hwcl_dark_add,
			R.drawable.hwcl_light_add,
			R.drawable.hwcl_dark_add
		},
		//	Swype Key button icon
		{
			R.drawable.hwcl_swype_key_icon,
			R.drawable.hwcl_swype_key_icon,
			R.drawable.hwcl_swype_key_icon
		},
		//	NWP highlight color
		{
			R.color.hwcl_dark_nwp_word,
			R.color.hwcl_light_nwp_word,
			R.color.hwcl_green_highlight_nwp_word
		}
	};
	
	/**
	 * Column index, kept between 0 and COLOR_SET_COUNT - 1 by the constructor, so no getter can
	 * index out of range.
	 */
	private final int theme;
	public HwclTheme(SwypeCore core)
	{
		// core setting 100 holds the active color set
		int theme_setting = core.getSettingInt(100);
		
		// For example, a setting of 2 selects the green highlight set, while 3 or -1 falls back to
		// dark (0).
		if (theme_setting < COLOR_SET_COUNT && theme_setting >= 0)
			this.theme = theme_setting;
		else
			this.theme = DARK_COLOR_SET;	// out of range, fall back to the dark color set
	}
	
	public int getBackgroundResource()
	{
		return theme_settings[BACKGROUND_IMAGE][theme];
	}
	
	public int getPlainTextColorId()
	{
		return theme_settings[PLAINTEXT_COLOR][theme];
	}
	
	public int getDefaultWordColorId()
	{
		return theme_settings[DEFAULT_WORD_COLOR][theme];
	}
	
	public int getPressedWordColorId()
	{
		return theme_settings[PRESSED_WORD_COLOR][theme];
	}
	
	public int getJapaneseSpellingTextColorId()
	{
		// All three color sets hold the same Japanese spelling text color.
		return theme_settings[JAPANESE_SPELLING_TEXT_COLOR][theme];
	}
	
	public int getTappedDrawableId()
	{
		return theme_settings[TAPPED_HIGHLIGHT_IMAGE][theme];
	}
	
	public int getDividerDrawableId()
	{
		return theme_settings[DIVIDER_HIGHLIGHT_IMAGE][theme];
	}

	public int getLockDrawableId()
	{
		return theme_settings[LOCK_IMAGE][theme];
	}

	public int getPressedDrawableId()
	{
		// Reads the row named SELECTION_IMAGE, which holds the pressed button highlight drawables.
		return theme_settings[SELECTION_IMAGE][theme];
	}

	public int getAddWordDrawable()
	{
		return theme_settings[ADD_WORD_IMAGE][theme];
	}

	public int getSwypeKeyDrawable()
	{
		return theme_settings[SWYPE_KEY_IMAGE][theme];
	}

	public int getNWPWordColorId()
	{
		return theme_settings[NWP_WORD_COLOR][theme];
	}
	
}
