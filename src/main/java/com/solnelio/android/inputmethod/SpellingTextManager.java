/*
 * Builds one space-separated composing string from a list of words and a per-word type byte,
 * styles each word with spans and pushes the result to the editor as composing text. The character
 * range of each word is recorded so that onUserTap can map a tap position to a segment index.
 * clearSpellingText removes the composing text while keeping the editor's selection.
 * composingStart holds the start of a composing region recorded by setComposingRegion or by a
 * restored selection, and the next updateSpelling consumes it. All public methods are synchronized
 * on the instance.
 */
package com.solnelio.android.inputmethod;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.solnelio.android.compat.SetComposingRegionHandler;

public class SpellingTextManager {
	/**
	 * Initial capacity of the position arrays. When there are more words than slots, they are
	 * reallocated to words.length plus this value and never shrink.
	 */
	private static final int INITIAL_SEGMENT_LENGTH = 20;
	/**
	 * Bit flags that mapSpellingFormatToUIStyle combines and updateSpelling tests one by one.
	 */
	private static final int SPELLING_TEXT_DISPLAY_UNDERLINE = 1;
	private static final int SPELLING_TEXT_DISPLAY_BOLD = 2;
	private static final int SPELLING_TEXT_DISPLAY_HIGHLIGHT = 4;
	private static final int SPELLING_TEXT_DISPLAY_LOWLIGHT = 8;
	final boolean DEBUG = false;

	private SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

	/**
	 * Number of valid entries in the position arrays. clearSpellingText sets it to 0, so later
	 * taps match no segment.
	 */
	private int numberOfSegments;

	// Log the start and end position of each segment.
	// Initialize arrays to length INITIAL_SEGMENT_LENGTH. Resize as needed.
	private int[] spellingSegmentStartPosition = new int[INITIAL_SEGMENT_LENGTH];
	private int[] spellingSegmentEndPosition = new int[INITIAL_SEGMENT_LENGTH];

	/**
	 * -1 means no segment is tapped.
	 */
	private int tappedSegmentIndex = -1;
	/**
	 * -1 means no composing region start is recorded.
	 */
	private int composingStart = -1;
	// Determines whether we use composing text on this device or not.
	private boolean isComposingTextEnabled = false;

	/**
	 * Returns true without doing anything while composing text is disabled. Returns false for a
	 * null connection or fewer types than words. Otherwise it returns whether the editor's text
	 * before the cursor reads back as the built string.
	 */
	public synchronized boolean updateSpelling(
			InputConnection ic, String[] words, byte[] types) {
		if (!isComposingTextEnabled) {
			return true;
		}
		if (null == ic) {
			return false;
		}
		// types[index] is read for each word, so it must cover every word.
		if (types.length < words.length) {
			return false;
		}
		
		spannableBuilder.clear();

		// Combine the segments into a single string. Separate by a space.
		numberOfSegments = words.length;
		for (int index = 0; index < numberOfSegments; index++) {
			
			// add the segment to the full string
			spannableBuilder.append(words[index]);
			// Words are joined by single spaces only, with no trailing space. For example,
			// ["ab","cd"] becomes "ab cd", length 5.
			if (index != numberOfSegments - 1) {
				spannableBuilder.append(' ');
			}	
		}
		
		// enlarge the position arrays if the segment number is bigger than their length
		if(words.length > spellingSegmentStartPosition.length){
				spellingSegmentStartPosition = new int[words.length + INITIAL_SEGMENT_LENGTH];
				spellingSegmentEndPosition = new int[words.length + INITIAL_SEGMENT_LENGTH];
		}
		
		// For "ab cd", segment 0 spans 0..2 and segment 1 spans 3..5. curPos skips one character
		// for each separator.
		int curPos = 0;
		// Write the segment positions and add formatting
		for (int index = 0; index < numberOfSegments; index++) {
			// write the positions of out segments to the position arrays
			spellingSegmentStartPosition[index] = curPos;
			spellingSegmentEndPosition[index] = curPos + words[index].length();
		
			// String highlighting
			byte spellingFormat = mapSpellingFormatToUIStyle(types[index]);
			if ((spellingFormat & SPELLING_TEXT_DISPLAY_UNDERLINE) != 0) {
				UnderlineSpan us = new UnderlineSpan();
				spannableBuilder.setSpan(us, curPos, curPos + words[index].length(), 
						  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if ((spellingFormat & SPELLING_TEXT_DISPLAY_BOLD) != 0) {
				RelativeSizeSpan rss = new RelativeSizeSpan(1.5f);
				spannableBuilder.setSpan(rss, curPos, curPos + words[index].length(), 
						  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if ((spellingFormat & SPELLING_TEXT_DISPLAY_HIGHLIGHT) != 0) {
				BackgroundColorSpan bcs = new BackgroundColorSpan(0xFFAAAAAA);
				spannableBuilder.setSpan(bcs, curPos, curPos + words[index].length(), 
					  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if ((spellingFormat & SPELLING_TEXT_DISPLAY_LOWLIGHT) != 0) {
				ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFAAAAAA);
				spannableBuilder.setSpan(fcs, curPos, curPos + words[index].length(), 
					  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			// Increment and account for the space.
			curPos += words[index].length() + 1;
		}

		// The batch groups the selection change and the composing text update so the editor
		// applies them together.
		ic.beginBatchEdit();
			// Deselect the selection, but preserve the composing range.
		if (composingStart >= 0) {
			InputConnectionAdaptor.setSelection(ic, composingStart, composingStart);
			// Reset so that the recorded start is used for only one update.
			composingStart = -1;
		}
		// Update composing text.
		setComposingTextHelper(ic, spannableBuilder);

		ic.endBatchEdit();
		
		// Detect the failed composing text
		CharSequence ICSText = ic.getTextBeforeCursor(spannableBuilder.length(), 0);
		boolean success;
		if (null != ICSText) {
			success = (ICSText.toString().equals(spannableBuilder.toString()));
		} else {
			success = false;
		}
		
		return success;
	}

	/**
	 * Until this is called with true, updateSpelling and setComposingTextHelper leave the editor
	 * untouched.
	 */
	void enableComposingText(boolean enabled) {
		isComposingTextEnabled = enabled;
	}

	void setComposingTextHelper(InputConnection ic, CharSequence composingText) {
		if (isComposingTextEnabled) {
			ic.setComposingText(composingText, 1);
		}
	}

	/**
	 * With a null connection nothing changes, not even the segment state. If extracted text is
	 * unavailable, only the segments and the tap index are reset.
	 */
	public synchronized void clearSpellingText(InputConnection ic, boolean cancelComposing) {
		if (ic != null) {
			int selectionStart = 0;
			int selectionEnd = 0;
			ExtractedTextRequest request = new ExtractedTextRequest();
			ExtractedText text = ic.getExtractedText(request, 0);
			if (null != text) {
				// Extracted selection offsets are relative to startOffset. Adding it gives
				// absolute positions, e.g. 100 + 3 = 103.
				selectionStart = text.selectionStart + text.startOffset;
				selectionEnd = text.selectionEnd + text.startOffset;

				// Deselect text.
				if (selectionEnd >= 0) {
					// The selection is collapsed to its end before the composing text is cleared.
					// The range is then reselected below.
					InputConnectionAdaptor.setSelection(ic, selectionEnd, selectionEnd);
					composingStart = -1;
				}

				// Clear the composing text.
				setComposingTextHelper(ic, "");

				// Restore the selection.
				if (selectionStart != selectionEnd 
						&& selectionStart >= 0 
						&& selectionEnd >= 0) {
					InputConnectionAdaptor.setSelection(ic, selectionStart, selectionEnd);
					// The restored selection start becomes the composing start for the next
					// updateSpelling.
					composingStart = selectionStart;
				}
			}
			numberOfSegments = 0;
			tappedSegmentIndex = -1;
		}
	}

	/**
	 * Range ends are inclusive, and the first matching segment wins. With segments 0..2 and 3..5,
	 * a tap at 2 selects 0 and a tap at 3 selects 1. Negative or unmatched positions give -1.
	 */
	public synchronized void onUserTap(int tapPositionIndex) {
		boolean matchFound = false;
		if (tapPositionIndex >= 0) {
			// Search through each segment for a match.
			for (int index = 0; index < numberOfSegments; index++) {
				if ((tapPositionIndex >= spellingSegmentStartPosition[index]) 
						&& (tapPositionIndex <= spellingSegmentEndPosition[index])) {
					tappedSegmentIndex = index;
					matchFound = true;
					break;
				}
			}
		}
		if (!matchFound) {
			tappedSegmentIndex = -1;
		}
	}

	public synchronized int getTappedSegmentIndex() {
		return tappedSegmentIndex;
	}

	public synchronized void clearTappedSegmentIndex() {
		tappedSegmentIndex = -1;
	}

	/**
	 * Rejects a negative start or an end before the start, while start equal to end is accepted.
	 * composingStart is recorded only when SetComposingRegionHandler reports success.
	 */
	public synchronized boolean setComposingRegion(InputConnection inputConnection,
			int start, int end) {
		if (null == inputConnection) {
			return false;
		}
		if ((start >= 0) && (end >= start)) {
			if (SetComposingRegionHandler.setComposingRegion(inputConnection, start, end)) {
				composingStart = start;
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public synchronized void clearComposingRegion() {
		composingStart = -1;
	}

	/**
	 * Each of the type values 0x00 to 0x03 gives an underline, and every one except 0x02 adds a
	 * second style. Any other value gives no style.
	 */
	private byte mapSpellingFormatToUIStyle(byte spellingFlag) {
		byte uiStyle = 0x00;
		switch (spellingFlag) {
			case 0x02:
				uiStyle = SPELLING_TEXT_DISPLAY_UNDERLINE;
				break;
			case 0x01:
				uiStyle = SPELLING_TEXT_DISPLAY_UNDERLINE | SPELLING_TEXT_DISPLAY_BOLD;
				break;
			case 0x00:
				uiStyle = SPELLING_TEXT_DISPLAY_UNDERLINE | SPELLING_TEXT_DISPLAY_HIGHLIGHT;
				break;
			case 0x03: 
				uiStyle = SPELLING_TEXT_DISPLAY_UNDERLINE | SPELLING_TEXT_DISPLAY_LOWLIGHT;
				break;
		}
		return uiStyle;
	}
}
