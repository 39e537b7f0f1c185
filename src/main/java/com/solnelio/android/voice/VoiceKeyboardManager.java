/*
 * Swaps the input method's view between the normal keyboard layout and an inflated voice panel,
 * and posts dictation text back to the input method through the application's handler.
 * showVoiceKeyboard records whether the keyboard was visible, builds the voice view on first use
 * and installs it as the input view. hideVoiceKeyboard later restores the layout view on the
 * handler's thread, and it hides the window unless the keyboard was showing before. Both paths
 * check isViewShown, so showing while already shown or hiding while hidden does nothing.
 * Subclasses supply the recognizer through cancel and stopListening.
 */
package com.solnelio.android.voice;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;

public abstract class VoiceKeyboardManager extends VoiceManager {
    /**
     * Delay in milliseconds before the dictation results message reaches the handler.
     */
    private static final int RESULTS_DELAY = 50;
    /**
     * Whether the input method was visible when the voice panel was first shown; hiding reads it
     * to decide whether the window stays open.
     */
    protected volatile boolean isSwypeViewShown = false;
    protected volatile boolean isViewShown;
    protected VoiceKeyboardView view;

    protected VoiceKeyboardManager(SwypeInputMethod ime) {
        super(ime);
    }

    public void onCreateView() {
        // Inflated with no parent, so the view stays detached until setInputView attaches it.
        view = (VoiceKeyboardView) View.inflate(ime, R.layout.voice_keyboard, null);
        isViewShown = false;
        view.init(this);
    }

    public boolean isViewShowing() {
        return isViewShown;
    }

    protected void showVoiceKeyboard() {
        // Captured only on the move into the voice panel, so repeated calls don't overwrite it
        // with the voice panel's own visibility.
        if (!isViewShown) {
            isSwypeViewShown = ime.isShown();
        }

        if (view == null) {
            onCreateView();
            // When the voice view is first created, the normal input view is also rebuilt and
            // installed.
            ime.setInputView(ime.onCreateInputView());
        }

        if (!isViewShown) {
            isViewShown = true;

            if (ime.getLayoutView() != null) {
                // Matching the keyboard layout's current height keeps the panel from being shorter
                // than the keyboard it replaces.
                view.setMinimumHeight(ime.getLayoutView().getHeight());
            }
            ime.updateFullscreenMode();
            ime.updateInputViewShown();

            // A view that still has a parent cannot be added to another one, so it is detached
            // before setInputView attaches it.
            removeFromParent(view);
            ime.setInputView(view);
            // Resets the panel to its not-ready text and icon before the window is shown.
            view.setPreparing();

            ime.showWindow(true);
        }
    }

    protected void hideVoiceKeyboard() {
        // The swap runs later on the handler's thread; with no handler, or with the panel not
        // shown, nothing happens.
        Handler handler = ((SwypeApplication)ime.getApplication()).getHandler();
        if (handler != null && isViewShown) {
            handler.post(new Runnable() {
                public void run() {
                    // Checked again here because the flag may have changed between posting and
                    // running.
                    if (isViewShown) {
                        View layoutView = ime.getLayoutView();
                        if (layoutView != null) {
                            removeFromParent(layoutView);
                            ime.setInputView(layoutView);
                            // The window stays open only if the input view should be shown and the
                            // keyboard was visible before dictation began.
                            final boolean showingSwype = ime.onEvaluateInputViewShown() && isSwypeViewShown;
                            if (!showingSwype) {
                                ime.hideWindow();
                            }
                        } else if (view != null) {
                            // If for some reason layout view was destroyed, destroy voice view
                            Log.d("Swype", "hideVoiceKeyboard() HIDING AND DESTROYING");
                            removeFromParent(view);
                            ime.hideWindow();
                        }
                        // Cleared on every path, including when neither view exists.
                        isViewShown = false;
                        ime.updateInputViewShown();
                    }
                }
            });
        }
    }

    /**
     * Assumes any parent is a ViewGroup; a view with no parent is left alone.
     */
    protected static void removeFromParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    protected final void sendResultsToIME(String results) {
        Handler handler = ((SwypeApplication)ime.getApplication()).getHandler();
        if (handler != null) {
            // The result string travels as the message's obj. When the application has no handler,
            // the results are dropped without any error.
            handler.sendMessageDelayed(handler.obtainMessage(SwypeInputMethod.MESSAGE_ON_VOICE_DICTATION_RESULTS,
                results), RESULTS_DELAY);
        }
    }

    protected abstract void cancel();

    protected abstract boolean stopListening();

}
