package com.solnelio.android.inputmethod;

import android.view.KeyEvent;

public class VirtualKeyCode {
	// Pairs of (KeyEvent key code, virtual key code); -1 means no key event.
	static int[] KEYCODE_TABLE = { -1, 0x00, // NO CODE 
			-1, 0x08, // BACKSPACE CODE 
			-1, 0x09, // TAB CODE 
			-1, 0x0D, // ENTER CODE 
			-1, 0x10, // SHIFT CODE 
			KeyEvent.KEYCODE_ALT_LEFT, 0x11, // CTRL CODE
			KeyEvent.KEYCODE_ALT_LEFT, 0x12, // ALT CODE
			-1, 0x13, // PAUSE/BREAK CODE 
			-1, 0x14, // CAPS LOCK CODE 
			-1, 0x1B, // ESC CODE 
			-1, 0x20, // SPACEBAR CODE 
			-1, 0x21, // PAGE_UP CODE 
			-1, 0x22, // PAGE_DOWN CODE 
			KeyEvent.KEYCODE_MOVE_END, 0x23, // END CODE 
			KeyEvent.KEYCODE_MOVE_HOME, 0x24, // HOME CODE 
			KeyEvent.KEYCODE_DPAD_LEFT, 0x25, // ARROW_LEFT CODE 
			KeyEvent.KEYCODE_DPAD_UP, 0x26, // ARROW_UP CODE 
			KeyEvent.KEYCODE_DPAD_RIGHT, 0x27, // ARROW_RIGHT CODE 
			KeyEvent.KEYCODE_DPAD_DOWN, 0x28, // ARROW_DOWN CODE 
			-1, 0x2C, // PRINT SCREEN CODE 
			-1, 0x2D, // INSERT CODE 
			-1, 0x2E, // DELETE CODE 
			-1, 0x2F, // DELETE_BACK CODE 
			-1, 0x5B, // LEFT WINDOWS KEY CODE 
			-1, 0x5D,
			-1, 0x70, // F1 CODE
			-1, 0x71, // F2 CODE 
			-1, 0x72, // F3 CODE 
			-1, 0x73, // F4 CODE 
			-1, 0x74, // F5 CODE 
			-1, 0x75, // F6 CODE 
			-1, 0x76, // F7 CODE 
			-1, 0x77, // F8 CODE 
			-1, 0x78, // F9 CODE 
			-1, 0x79, // F10 CODE 
			-1, 0x7A, // F11 CODE 
			-1, 0x7B, // F12 CODE 
			-1, 0x91, // SCROLL LOCK CODE 
			-1, 0x92, // MOVE CODE 
			
			//Function Keys
			-1, 0xC1,
			-1, 0xC2,
			-1, 0xC3,
			-1, 0xC4,
			-1, 0xC5,
			-1, 0xC6, // MICROPHONE CODE 
			-1, 0xC7,
			-1, 0xC8,
			-1, 0xC9, // PRIMARY_SECONDARY_LANG_SWITCH CODE 
			-1, 0xCA, // CHANGE_INPUT_METHOD CODE 
			-1, 0xCB, // LAUNCH_MAPS CODE 
			-1, 0xCC, // HIDE_KEYBOARD CODE 
			-1, 0xCD, // CYCLE_LANGUAGE CODE 
			-1, 0xCE,
			-1, 0xCF,
			-1, 0xD0,
			-1, 0xD1,
			-1, 0xD2,
			-1, 0xD3,
			-1, 0xD4,
			-1, 0xD5,
			-1, 0xD6,
			-1, 0xD7,
			-1, 0xD8,
			-1, 0xD9,
			-1, 0xDA,
			
			-1, 0xE0,
			-1, 0xE1,
			-1, 0xE2,
			-1, 0xE3, // LAUNCH_FACEBOOK CODE 
			-1, 0xE4, // LAUNCH_TWITTER CODE 
			
			-1, 0xE8,
			-1,	0xE9,
			-1, 0xEA,
			-1,	0xEB,
			-1,	0xEC,
			-1, 0xED,
			-1, 0xEE,
			-1, 0xEF,
			-1, 0xF0,
			-1, 0xF1,
			-1, 0xF2,
			-1, 0xF3,
			-1, 0xF4, // CTRL_BACKSPACE CODE 
			-1, 0xF5,
			-1, 0xF6,
			-1, 0xF7,
			-1, 0xF8,
			-1, 0xF9,
			-1, 0xFA,
			-1, 0xFB, // TOGGLE_KEYBOARD_DISPLAY CODE 
			-1, 0xFC,
			-1, 0xFD, // CTRL_DELETE CODE 
			-1, 0xFE
			
	} ;
	
	/**
	 * Returns -1 both for unknown virtual codes and for codes listed without a key event.
	 */
	static int getKeyEventCodeFromVKC(int vkc) {
		int ret = -1;
		for(int i=0; i< KEYCODE_TABLE.length; i+=2) {
			if(vkc == KEYCODE_TABLE[i+1]) {
				ret = KEYCODE_TABLE[i];
				break;
			}
		}
				
		return ret;
	}
	
	/**
	 * Returns -1 for key codes not in the table. An argument of -1 matches the first entry and
	 * returns 0x00.
	 */
	static int getVkcFromKeyEventCode(int keyCode) {
		int ret = -1;
		for(int i=0; i< KEYCODE_TABLE.length; i+=2) {
			if(keyCode == KEYCODE_TABLE[i]) {
				ret = KEYCODE_TABLE[i+1];
				break;
			}
		}
		return ret;
		
	}

	/**
	 * These helpers test virtual key codes as listed in the table, not KeyEvent codes; each
	 * constant must match its table entry, such as 0x08 for BACKSPACE.
	 */
	public static boolean isBackKey(int keyCode) {
		return keyCode == 0x08;
	}
	
	public static boolean isDeleteKey(int keyCode) {
		return keyCode == 0x2E;
	}
	
	public static boolean isDeleteBackKey(int keyCode) {
		return keyCode == 0x2F;
	}
	
	public static boolean isSpace(int keyCode) {
		return keyCode == 0x20;
	}
	
	public static boolean isTab(int keyCode) {
		return keyCode == 0x09;
	}
	
	public static boolean isReturn(int keyCode) {
		return keyCode == 0x0D;
	}
	
	public static boolean isCtrlBackspace(int keyCode) {
		return keyCode == 0xF4;
	}
	
	public static boolean isCtrlDelete(int keyCode) {
		return keyCode == 0xFD;
	}

	public static boolean isPageUp(int keyCode) {
		return keyCode == 0x21;
	}
	
	public static boolean isPageDown(int keyCode) {
		return keyCode == 0x22;
	}

	public static boolean isHome(int keyCode) {
		return keyCode == 0x24;
	}
	
	public static boolean isEnd(int keyCode) {
		return keyCode == 0x23;
	}
	
	public static boolean isShift(int keyCode) {
		return keyCode == 0x10;
	}
	
	public static boolean isCapsLock(int keyCode) {
		return keyCode == 0x14;
	}
	
	public static boolean isMicrophone(int keyCode) {
		return keyCode == 0xC6;
	}
	
	public static boolean isPrimarySecondaryLangSwitch(int keyCode) {
		return keyCode == 0xC9;
	}
	
	public static boolean isToggleKeyboardDisplay(int keyCode) {
		return keyCode == 0xFB;
	}
	
	public static boolean isHideKeyboard(int keyCode) {
		return keyCode == 0xCC;				
	}
	
	public static boolean isCycleLanguage(int keyCode) {
		return keyCode == 0xCD;
	}
	
	public static boolean isLaunchMaps(int keyCode) {
		return keyCode == 0xCB;
	}
	
	public static boolean isChangeInputMethod(int keyCode) {
		return keyCode == 0xCA;
	}
	
	public static boolean isLaunchFacebook(int keyCode) {
		return keyCode == 0xE3;
	}

	public static boolean isLaunchTwitter(int keyCode) {
		return keyCode == 0xE4;
	}
	
	public static boolean isMove(int vkc) {
		return vkc == 0x92;
	}

}
