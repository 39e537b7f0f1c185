/*
 * Builds the manufacturer-specific OemAction for a build identifier string, with one nested
 * subclass per supported OEM. create returns null for GENERIC and for any unrecognized string, so
 * callers must cope with having no action. The Samsung and HTC variants track visibility through
 * onShowing and onHiding and report it to other apps by broadcast, and Samsung keeps a receiver
 * registered from construction until onCleanup. HtcNoDoubleTapAction reuses HTCAction's broadcasts
 * and TAB handling and adds tap forwarding to the SwypeCore held by the application.
 */
package com.solnelio.android.oem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.solnelio.android.compat.LongPressHandler;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.jni.SwypeCore;

public class OemActionFactory
{

	/**
	 * Matching is on the carried string, not the enum name: "SAMSUNG_TOUCHWIZ" yields a
	 * SamsungAction, but "SAMSUNG", "generic" or "foo" all resolve to GENERIC, fall through every
	 * branch and return null.
	 */
	public static OemAction create(String oem_id, Context ctx)
	{
		OemAction result = null;
		OEMBuildID id = OEMBuildID.fromString(oem_id);
        if (id != null)
        {
        	if (id == OEMBuildID.HTC_SENSE_UI)
        	{
                result = new HTCAction(ctx);
        	}
        	else if (id == OEMBuildID.SAMSUNG)
        	{
        		result = new SamsungAction(ctx);
        	}
        	else if (id == OEMBuildID.LG)
        	{
        		result = new LGAction(ctx);
        	}
        	else if (id == OEMBuildID.MotorolaSolona)
        	{
        		result = new MotorolaSolonaAction(ctx);
        	}
        	else if (id == OEMBuildID.HTC_NO_DOUBLETAP)
        	{
        		result = new HtcNoDoubleTapAction(ctx);
        	}
        }
        return result;
	}

	static class MotorolaSolonaAction extends OemAction
	{
		MotorolaSolonaAction(Context ctx)
		{
		}

		@Override
		public OEMBuildID getOemId()
		{
			return OEMBuildID.MotorolaSolona;
		}
		
		@Override
		public boolean handleKeyDown(int keyCode, KeyEvent ev, SwypeInputMethod instance)
		{
			boolean handled = false;
			switch (keyCode)
			{
			// BACK is consumed only when the configuration reports a QWERTY hardware keyboard that
			// is not hidden; with null resources or configuration it stays unhandled.
			case KeyEvent.KEYCODE_BACK:
				Resources res = instance.getResources();
				if (res != null)
				{
					Configuration config = res.getConfiguration();
					if (config == null)
					{
						handled = false;
					}
					else
					{
						boolean isPortArrow = (config.keyboard == Configuration.KEYBOARD_QWERTY) &&
							(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
						handled = isPortArrow;
					}
				}
				break;
				
			// ESCAPE always launches voice dictation and is always consumed.
			case KeyEvent.KEYCODE_ESCAPE:
				instance.launchVoiceDictation();
				handled = true;
				break;
			}
			
			return handled;
		}
	}
	
	static class LGAction extends OemAction
	{

		LGAction(Context ctx)
		{
		}

		@Override
		public OEMBuildID getOemId()
		{
        	return OEMBuildID.LG;
		}
		
		@Override
		public boolean handleKeyDown(int keyCode, KeyEvent ev, SwypeInputMethod instance)
		{
			boolean handled = false;
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_PICTSYMBOLS:
				// A short press, or a long press while the view is hidden or dictation is
				// unavailable, is left unhandled.
				if (LongPressHandler.isLongPress(ev))
				{
					// long press launches voice dictation
					if (instance.isInputViewShown() && instance.isVoiceDictationAvailable())
					{
						instance.launchVoiceDictation();
						handled = true;
					}
				}
				break;
			}
			return handled;
		}
	}
	
	/**
	 * Answers visibility queries from other apps and announces language changes by broadcast. The
	 * receiver registered in the constructor stays active until onCleanup unregisters it, so
	 * onCleanup must run once per instance.
	 */
	static class SamsungAction extends OemAction
	{
		private Context ctx;
		/**
		 * False until the first onShowing; both the query receiver and onChangeInputLanguage read
		 * it, so each reply reflects the latest show or hide call.
		 */
		private boolean isSwypeVisible;
		private BroadcastReceiver swypeRespReceiver;
		static final String RESPONSE_AXT9INFO = "ResponseAxT9Info";
		static final String REQUEST_AXT9INFO = "RequestAxT9Info";
		static final String IS_VISIBLE_WINDOW = "AxT9IME.isVisibleWindow";
		public static final String RESPONSE_SWYPEINFO = "com.solnelio.android.broadcast";
		public static final String RESPONSE_SWYPE_INPUT_LANGUAGE = "swype.inputLanguage";
		public static final String RESPONSE_SWYPE_IS_VISIBLE = "isSipVisible";

		SamsungAction(Context ctx)
		{
			this.ctx = ctx;

			final Context finalCtx = this.ctx;
			// Every REQUEST_AXT9INFO broadcast gets a RESPONSE_AXT9INFO reply carrying the current
			// visibility; the request's own extras are ignored.
			this.swypeRespReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Intent intentReply = new Intent();
					intentReply.setAction(RESPONSE_AXT9INFO);
					intentReply.putExtra(IS_VISIBLE_WINDOW, isSwypeVisible);
					finalCtx.sendBroadcast(intentReply);
				}
			};

			this.ctx.registerReceiver(this.swypeRespReceiver, new IntentFilter(REQUEST_AXT9INFO));
		}

		@Override
		public OEMBuildID getOemId()
		{
			return OEMBuildID.SAMSUNG;
		}
		
		@Override
		public void onShowing()
		{
			// The flag is set before the language broadcast so that any query answered after this
			// point reports visible.
			isSwypeVisible = true;
			((SwypeApplication)this.ctx.getApplicationContext()).broadcastCurrentLanguage();
		}

		@Override
		public void onHiding()
		{
			isSwypeVisible = false;
		}

		@Override
		public void onCleanup()
		{
			ctx.unregisterReceiver(swypeRespReceiver);
		}

		/**
		 * Only the exact month-editor option selects a keyboard: a LastLocale of "zh_TW" or "ja"
		 * gives 0, while "en_US" or an absent preference gives 1; any other editor gives -1.
		 */
		@Override
		public int getCustomKeyboard(EditorInfo attribute)
		{
			int nKeyboard = -1;
			
	        // Check for custom Samsung popup keyboard type keypad
	        if ((attribute.privateImeOptions != null) && (attribute.privateImeOptions.equals("inputType=month_edittext")))
	        {
				String tmpLocale = PreferenceManager.getDefaultSharedPreferences(this.ctx).getString("LastLocale", null);
				if ((tmpLocale != null) && (tmpLocale.startsWith("zh") || tmpLocale.startsWith("ja")))
					nKeyboard = 0;
				else
					nKeyboard = 1;
	        }
			
	        return nKeyboard;
		}
		
		@Override
        public void onChangeInputLanguage(String localeStr)
        {
        	// Sends the new locale together with the current visibility flag, so listeners get
        	// both in one broadcast.
        	Intent it = new Intent();  
        	it.setAction(RESPONSE_SWYPEINFO);  
			it.putExtra(RESPONSE_SWYPE_INPUT_LANGUAGE, localeStr);
			it.putExtra(RESPONSE_SWYPE_IS_VISIBLE, isSwypeVisible);
        	this.ctx.sendBroadcast(it);
        }

		@Override
		public boolean IsUsingVibratorInterfaceForHaptic()
		{
			return true;
		}
	}
	
	/**
	 * Tells other apps whether the keyboard is visible and how tall it is, and turns TAB into
	 * moving focus down.
	 */
	static class HTCAction extends OemAction
	{
		private Context ctx;
		/**
		 * Holds the last height passed to updateKeyboardInfo; it is 0 until the first call, so a
		 * show broadcast sent before then reports height 0.
		 */
		private int keyboardHeight;
		
		HTCAction(Context ctx)
		{
			this.ctx = ctx;
		}

		@Override
		public OEMBuildID getOemId()
		{
			return OEMBuildID.HTC_SENSE_UI;
		}
		
		@Override
		public void onShowing()
		{
			broadcastHTCIMEState(true);
		}

		@Override
		public void onHiding()
		{
			broadcastHTCIMEState(false);
		}

		@Override
		public void updateKeyboardInfo(int keyboardWidth, int keyboardHeight)
		{
			this.keyboardHeight = keyboardHeight;
		}
		
        private void broadcastHTCIMEState(boolean isVisible)
        {
        	// Does nothing when no context was supplied; otherwise sends HTC_IME_CURRENT_STATE
        	// with the visibility and the stored height.
        	if (ctx != null)
        	{
        		Intent intent = new Intent("HTC_IME_CURRENT_STATE", null);
        		intent.putExtra("SIP_VISIBLE", isVisible);
        		intent.putExtra("SIP_HEIGHT", this.keyboardHeight);
        		ctx.sendBroadcast(intent);
        	}
        }

		@Override
		public boolean handleKeyDown(int keyCode, KeyEvent ev, SwypeInputMethod ime)
		{
			boolean handled = false;
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_TAB:
				// When editor property 7 is false, TAB becomes a DPAD_DOWN press and release and
				// is consumed.
				if (!ime.getEditorProperty(7))
				{
					ime.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
					handled = true;
				}
				break;
			}

			return handled;
		}

		@Override
		public boolean handleKeyUp(int keyCode, KeyEvent ev, SwypeInputMethod ime)
		{
			boolean handled = false;
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_TAB:
				// Property 7 is checked again here instead of being remembered from the key down.
				if (!ime.getEditorProperty(7))
				{
					// Consume the key up matching the handled TAB key down
					handled = true;
				}
				break;
			}

			return handled;
		}
	}
	
	/**
	 * Reports single taps to the core instead of relying on double taps, and keeps the HTC
	 * broadcasts and TAB handling.
	 */
	static class HtcNoDoubleTapAction extends HTCAction
	{
		private SwypeCore core;
		private boolean singleTap;
		
		HtcNoDoubleTapAction(Context ctx)
		{
			super(ctx);
			// Fetches the core from the application once; the application context must be a
			// SwypeApplication or this cast throws.
			core = ((SwypeApplication) ctx.getApplicationContext()).getSwypeCore();
		}

		@Override
		public OEMBuildID getOemId()
		{
			return OEMBuildID.HTC_NO_DOUBLETAP;
		}
		
		@Override
	    public boolean handleShowInputRequested(int flags, boolean configChange) 
	    {
	        boolean handled = false;
	        // For example, flags with the SHOW_IMPLICIT bit set and configChange false report a
	        // tap and return true; an explicit show or a configuration change returns false.
	        final boolean SHOW_IMPLICIT = 0 != ( flags & InputMethodManager.SHOW_IMPLICIT );
	        if( configChange == false && SHOW_IMPLICIT )
	        {
	            core.appSingleTap();
	            handled = true;
	        }
	        return handled;
	    }
		
		@Override
		public void onExtractedSelectionChanged(int selectionStart, int selectionEnd) 
		{
			// True when the selection is a bare cursor, as with start 5 and end 5; a range such as
			// 2 to 7 makes it false.
			singleTap = selectionStart == selectionEnd;
		}
		
		@Override
		public boolean handleExtractedTextClicked()
		{
			// Clicks are always reported handled, but the core hears of a tap only when the latest
			// selection change left a cursor; singleTap stays false until the first selection
			// change.
			if (singleTap)
			{
				core.appSingleTap();
			}
			return true;
		}
	}
}
