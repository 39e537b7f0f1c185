package com.solnelio.android.connect.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solnelio.android.connect.R;

import java.util.IllegalFormatException;

/**
 *	Class for notifications
 **/
public class ConnectNotification {
	
	private Context context;
	private RemoteViews contentView;
    /**
     * Posting with the same id replaces the panel entry instead of adding another.
     */
    private int notificationId = 55123212;
    private int notificationIcon;
    private long notifyTimestamp;
    private String tickerMessage = null;
    private NotificationManager mNotificationManager;
    private CharSequence dynamicText;
    private CharSequence contentTitle;
    private PendingIntent mContentIntent;
    private Notification mNotification;
    private boolean isShown = false;
    private int flags = 0;
    private String replacementText1;
    private String replacementText2;
    private String replacementText3;
    
	static private final CharSequence COLOR_SEARCH_TEXT = "COLOR_SEARCH_TEXT";
	static private final CharSequence COLOR_SEARCH_TITLE = "COLOR_SEARCH_TITLE";
    
	static private int notification_text_color = 0x80000000;
    
    /**
     * Create a new notification
     * @param context
     */
    public ConnectNotification(Context context) {
		initalize(context, notificationId);
    }

    /**
     * Create a new notification where you can dynamically set the id
     * @param context
     * @param id
     */
    public ConnectNotification(Context context, int id) {
		initalize(context, id);
    }

    /**
     * Called to initialize this class
     * @param context
     * @param id
     */
	protected void initalize(Context context, int id) {
		this.context = context;
        notificationId = id;
        this.notificationIcon = R.drawable.icon;
        // The timestamp is taken once, at construction. Every later show() reuses it.
        this.notifyTimestamp = System.currentTimeMillis();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Set the small icon for the notification.
	 * @param notificationIcon
	 */
    public void setIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    /**
     * Set the title for the notification, this will be
     * displayed in the drop down notification box.
     * @param contentTitle
     */
    public void setTitle(String contentTitle) {
    	this.contentTitle = contentTitle;
    }

    /**
     * Set the title for the notification using a String Id which can
     * be setup in the android strings.xml file.
     * @param contentTitle
     */
    public void setTitle(int contentTitle) {
    	this.contentTitle = this.context.getText(contentTitle);
    }

    /**
     * Set a user defined Pending Intent, this will be
     * launched if the user clicks on the notification from the drop 
     * down panel.
     * @param pendingIntent
     */
    public void setIntent(PendingIntent pendingIntent) {
    	mContentIntent = pendingIntent;
    }
    
    /**
     * Create a intent of type action. When the user clicks
     * on the notification from the drop down panel it will
     * launch the activity of the specified action.
     * @param action
     */
	public void createIntent(String action) {
		Intent notificationIntent = new Intent(action);
		// Request code 0 and flags 0 mean the platform hands back the existing PendingIntent when
		// an equal intent already has one.
		this.mContentIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
	}    

	/**
	 * Marks the notification as ongoing, so the user
	 * cannot clear it from the drop down panel.
	 */
	public void setFlagOngoing() {
	    // Flags accumulate and are never cleared. On a notification that is already shown, the
	    // change reaches the panel only on the next update() or show().
	    this.flags = this.flags | Notification.FLAG_ONGOING_EVENT;
		if (mNotification != null) {
			mNotification.flags = flags;
		}
	}

	/**
	 * Dismisses the notification when the user clicks on it
	 * in the drop down panel.
	 */
	public void setFlagAutoCancel() {
		this.flags = this.flags | Notification.FLAG_AUTO_CANCEL;
		if (mNotification != null) {
			mNotification.flags = flags;
		}
	}

	/**
	 * Set the dynamic text field which will be displayed in
	 * the drop down panel for this notification.
	 * @param text
	 */
	public void setText(String text) {
		this.dynamicText = text;
	}

	/**
	 * Set the dynamic text field which will be displayed in
	 * the drop down panel for this notification.
	 * @param text
	 */
	public void setText(CharSequence text) {
		this.dynamicText = text; 
	}

	/**
	 * Set the dynamic text field using a string id,
	 * which will be displayed in the drop down panel 
	 * for this notification.
	 * @param text
	 */
	public void setText(int text) {
		this.dynamicText = this.context.getText(text); 
	}

	/**
	 * If a replacement variable exists in this text,
	 * this will set the variable
	 * @param replacementOne
	 */
	public void setRepeatingVariables(String replacementOne) {
		this.replacementText1 = replacementOne;
	}

	/**
	 * If replacement variables exist in this text,
	 * this will set the variable
	 * @param replacementOne
	 * @param replacementTwo
	 */
	public void setRepeatingVariables(String replacementOne, String replacementTwo) {
		this.replacementText1 = replacementOne; 
		this.replacementText2 = replacementTwo;
	}

	/**
	 * If replacement variables exist in this text,
	 * this will set the variable
	 * @param replacementOne
	 * @param replacementTwo
	 * @param replacementThree
	 */
	public void setRepeatingVariables(String replacementOne, String replacementTwo, String replacementThree) {
		this.replacementText1 = replacementOne; 
		this.replacementText2 = replacementTwo;
		this.replacementText3 = replacementThree;
	}
 
	/**
	 * Set the entire content view.
	 * @param contentView
	 */
	public void setContentView(RemoteViews contentView) {
		this.contentView = contentView;
	}

	/**
	 * This returns the text that would be
	 * displayed with any replaced strings.
	 * @return
	 */
    protected CharSequence getText() {
		CharSequence returnText = this.dynamicText;
		if (this.dynamicText != null) {
	        try {
	        	// Three arguments are always passed, and the formatter ignores unused ones. A text
	        	// with one %s works, and a placeholder whose replacement was never set prints
	        	// "null".
	        	returnText = String.format(dynamicText.toString(), this.replacementText1, this.replacementText2, this.replacementText3);
	        } catch (IllegalFormatException ex) {
	        	// A malformed format string falls back to the raw text.
	        	Logger.e("Formatting of text for notification failed with IllegalFormatException: " + ex.getMessage());
	        	returnText = this.dynamicText;
	        } catch (NullPointerException ex) {
	        	Logger.e("Formatting of text for notification failed with NullPointerException: " + ex.getMessage());
	        }
		}
		return returnText;
	}

    /**
     * Show the notification in the drop down panel.
     */
	public void show() {
		CharSequence text = getText();
		// Every call builds a new Notification, so fields set directly on an earlier one are not
		// kept.
		mNotification = new Notification(notificationIcon, tickerMessage, notifyTimestamp);
		isShown = true;
		if (flags != 0x80000000) {
			mNotification.flags = flags;
		}
		setContent(text);
        mNotificationManager.notify(notificationId, mNotification);
	}

	/**
	 * A custom content view takes precedence, and the title and text are then not applied.
	 */
	private void setContent(CharSequence text) {
		if (contentView != null) {
			mNotification.contentView = contentView;
			mNotification.contentIntent = mContentIntent;
		} else {
			mNotification.setLatestEventInfo(context, contentTitle, text, mContentIntent);
		}
	}

	/**
	 * If no notification exists, this will create one, otherwise it will update any
	 * previously shown notification with new values.
	 */
	public void updateOrShow() {
		if (!isShown) {
			show();
		} else {
			update();
		}
	}

	/**
	 * Updates an existing notification with new values.  If no notification exists
	 * within this object, this method will do nothing.
	 */
	public void update() {
		// Does nothing until show() has run, or after cancel().
		CharSequence text = getText();
		if (isShown) {
			if (mNotification != null) {
				if (mNotificationManager != null) {
					setContent(text);
					mNotificationManager.notify(notificationId, mNotification);
				}
			}
		}
	}

	/**
	 * Cancels a previously shown notification in the drop down panel.
	 */
	public void cancel() {
		if (isShown && mNotificationManager != null) {
			mNotificationManager.cancel(notificationId);
			isShown = false;
		}
	}

	/**
	 * Releases the context held by this class
	 */
	public void cleanup() {
		// After this, show(), setTitle(int), setText(int) and createIntent need a context they no
		// longer have.
		context = null;
	}

	/**
	 * Shows the notification and then cleans up this class
	 */
	public void showAndCleanup() {
		// show() must run before cleanup() because it still uses the context.
		show();
		cleanup();
	}
	
    /**
     * Searches depth-first and stops at the first TextView whose text equals the text marker. On a
     * match it stores that view's default text colour.
     */
    private static boolean traverseGroup(ViewGroup vGroup) {
    	int count = vGroup.getChildCount();
    	for (int index = 0; index < count; ++index) {
    		if (vGroup.getChildAt(index) instanceof TextView) {
    			TextView textView = (TextView)vGroup.getChildAt(index);
    			String szText = textView.getText().toString();
    			if (COLOR_SEARCH_TEXT.equals(szText)) {
    				notification_text_color = textView.getTextColors().getDefaultColor();
    				return true;
    			}
    		} else if (vGroup.getChildAt(index) instanceof ViewGroup) {
    			if (traverseGroup((ViewGroup)vGroup.getChildAt(index))) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    public static int getNotificationColor(Context context) {
    	// 0x80000000 marks the colour as not yet found. The first result, including the fallback,
    	// is cached for the life of the process.
    	if (notification_text_color != 0x80000000) {
    		return notification_text_color;
    	}
    	try {
			// Builds a throwaway standard notification with marker strings and inflates its
			// layout. The colour is then read from the TextView that shows the marker.
			Notification notification = new Notification();
			notification.setLatestEventInfo(context.getApplicationContext(), COLOR_SEARCH_TITLE, COLOR_SEARCH_TEXT, null);
			LinearLayout l= new LinearLayout(context.getApplicationContext());
			ViewGroup localView = (ViewGroup)notification.contentView.apply(context.getApplicationContext(), l);
			traverseGroup(localView);
			l.removeAllViews();
    	} catch (Exception ex) {
    		notification_text_color = android.graphics.Color.BLACK;
    	}
    	// This runs when no TextView matched. A found colour that equals the marker value is also
    	// replaced here.
    	if (notification_text_color == 0x80000000) {
    		notification_text_color = android.graphics.Color.BLACK;
    	}
    	return notification_text_color;
    }    
}
