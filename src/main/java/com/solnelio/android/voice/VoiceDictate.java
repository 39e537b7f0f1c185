/*
 * Launches voice dictation through one of two recognizers, chosen by a configuration constant.
 * doVoice dispatches to a provider-specific method that builds a recognition intent. That method
 * attaches either the current field's text or a context bundle, plus a one-shot PendingIntent
 * aimed at VoiceDictationResultActivity, which later receives the recognized text. The Google path
 * first checks, once per process, that some activity can handle the speech action. Each method
 * returns whether an activity was launched.
 */
package com.solnelio.android.voice;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.solnelio.android.inputmethod.ConfigSetting;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.jni.SwypeCore;

import java.util.List;

public class VoiceDictate {
    /**
     * Cached answer of isGoogleVoiceAvailable, valid only once the flag below is true.
     */
    private static boolean bGMSAvailable = false;
    private static boolean bGMSAvailabilityTested = false;
	public static boolean doVoice(SwypeInputMethod parent)
	{
		// 1 = Belviren provider, 2 = Google provider
		if (ConfigSetting.VOICE_DICTATION_PROVIDER == 1) {
			return doBelviRenVoice(parent);
		} else if (ConfigSetting.VOICE_DICTATION_PROVIDER == 2) {
			if (isGoogleVoiceAvailable(parent)) {
				return doGoogleVoice(parent);				
			}
		}
		// Reached for any other provider value, or when no speech activity exists.
		return false;
	}

	private static boolean doBelviRenVoice(SwypeInputMethod parent)
	{
		boolean result = false;
		
		Intent i = new Intent("com.belviren.client.actions.RECOGNIZE");

		if (parent.isIntentValid(i))
		{
			result = true;
			// The input method starts the activity from a non-activity context, which requires a
			// new task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			String currentText = "";
			int psn = 0;

			// With no extracted text, the recognizer is sent an empty string and cursor position
			// 0.
			ExtractedText tex = parent.getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
			if (tex != null) {
				if (tex.text != null)
					currentText = tex.text.toString();
				psn = tex.selectionStart;
			}

			i.putExtra("com.belviren.client.actions.RECOGNIZE.field_id", "vp_main");
			i.putExtra("com.belviren.client.actions.RECOGNIZE.field_context", parent.getCurrentInputEditorInfo().packageName);
			i.putExtra("com.belviren.client.actions.RECOGNIZE.cur_text", currentText);
			i.putExtra("com.belviren.client.actions.RECOGNIZE.cursor_pos", psn);
			Intent targetIntent = new Intent(parent.getApplicationContext(), VoiceDictationResultActivity.class);
			// FLAG_ONE_SHOT lets the recognizer fire the result intent once; the result activity
			// then forwards the text to the input method.
			PendingIntent pi = PendingIntent.getActivity(parent.getApplicationContext(), 0, targetIntent, PendingIntent.FLAG_ONE_SHOT);
			i.putExtra("com.belviren.client.actions.RECOGNIZE.pending_intent", pi);

			parent.startActivity(i);
		}
		
		return result;
	}
	
    private static boolean doGoogleVoice(SwypeInputMethod parent)
    {
    	boolean result = false;
    	try {
	        Intent i = new Intent("android.speech.action.RECOGNIZE_SPEECH");
	
			if (parent.isIntentValid(i)) {
				result = true;
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        i.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		        
		        // The cast requires the application object to be a SwypeApplication.
		        SwypeCore swypeCore = ((SwypeApplication)parent.getApplicationContext()).getSwypeCore();
		        String messageLangCode = swypeCore.getMessageLanguage();
		        // The core reports language names, so each is converted to a code before being
		        // passed to the recognizer.
		        messageLangCode = swypeCore.getLanguageCodeFromName(messageLangCode);
		        
		        SwypeCore.LanguageList langList = swypeCore.getSupportedLanguages();
		        String[] languageArray = new String[langList.langNames.length];
		        // languageArray stays index-aligned with langNames, holding the code for each
		        // supported language.
		        for(int idx=0;idx<langList.langNames.length;idx++)
		        {
		        	String listLangCode = langList.langNames[idx];
		        	listLangCode = swypeCore.getLanguageCodeFromName(listLangCode);
		        	languageArray[idx] = listLangCode;
		        }
		        
		        InputConnection inputConnection = parent.getCurrentInputConnection();
		        EditorInfo editorInfo = parent.getCurrentInputEditorInfo();
		        FieldContext fieldContext = new FieldContext(inputConnection, editorInfo, messageLangCode, languageArray);
		        Bundle extras = new Bundle();
		        // The field context travels as a nested bundle under the recognition-context key.
		        extras.putBundle("android.speech.extras.RECOGNITION_CONTEXT", fieldContext.getBundle());
		    	i.putExtras(extras);
		        
		        Intent targetIntent = new Intent(parent, VoiceDictationResultActivity.class);
		        PendingIntent pi = PendingIntent.getActivity(parent, 0, targetIntent, PendingIntent.FLAG_ONE_SHOT);
		        i.putExtra("android.speech.extra.RESULTS_PENDINGINTENT", pi);
		        Bundle extBundle = new Bundle();
		        i.putExtra("android.speech.extra.RESULTS_PENDINGINTENT_BUNDLE", extBundle);
		        parent.startActivity(i);
			}
    	} catch(ActivityNotFoundException ex) {
    		result = false;
    	}
        return result;
    }    

    private static boolean isGoogleVoiceAvailable(SwypeInputMethod parent)
    {
    	// The query runs only on the first call and the answer is kept for the life of the
    	// process, so a recognizer installed later is not seen until restart.
    	if (bGMSAvailabilityTested == false)
    	{
            PackageManager pm = parent.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0);
            if (activities.size() == 0) {
                bGMSAvailable = false;
            } else {
            	bGMSAvailable = true;
            }
            bGMSAvailabilityTested = true;
    	}
    	return bGMSAvailable;
    }
}
