/*
 * Builds a row of equally wide command buttons that send virtual key codes to the input method,
 * with an overlay that paints a glow around each held button. init creates the horizontal button
 * layout and a glow overlay pinned to its bounds, and the addCommand variants style each button
 * and attach a listener. On touch down the listener queues a glow and schedules auto-repeat on the
 * shared handler. Touch up or cancel removes the glow and the pending repeat, and a tap that never
 * repeated sends its key once on release.
 */
package com.solnelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;

import java.util.ArrayList;
import java.util.List;

public class NavigationBar extends RelativeLayout
{
	SwypeInputMethod inputMethod;
	/**
	 * Created on the thread that builds the bar, so the repeat callbacks posted through it run on
	 * that thread's looper; all buttons share this one instance.
	 */
	Handler handler = new Handler();
	LinearLayout btnLayout;
	GlowCanvas glowCanvas;
	
	private static final String LAYOUT_BACKGROUND = "background";
	private static final String BUTTON_BACKGROUND = "textbutton";
	
	private class GlowCanvas extends View
	{
		/**
		 * Expanded hit rectangles of the buttons currently held down; onDraw paints the single
		 * glow drawable into each one.
		 */
		List<Rect> queuedGlows = new ArrayList<Rect>();
		Drawable glow;
		private static final String BUTTON_HIGHLIGHT = "glow";
		
		public GlowCanvas(Context context)
		{
			super(context);
			init();
		}

		public GlowCanvas(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}

		public GlowCanvas(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			init();
		}
		
		private void init()
		{
			// Loaded with cacheResults false, so a fresh copy comes from the assets instead of the
			// shared cache, and clearCache will not recycle it; the result is null if the asset is
			// missing.
			glow = KeyboardBitmapManager.getDrawableByName(getContext(), completeAssetName(BUTTON_HIGHLIGHT), false, false);
		}
		
		public void addGlow(Rect glowLocation)
		{
			Rect newGlowLocation = new Rect();
			convertGlow(glowLocation, newGlowLocation);

			queuedGlows.add(newGlowLocation);
			this.invalidate(newGlowLocation);
		}
		
		public void removeGlow(Rect glowLocation)
		{
			Rect newGlowLocation = new Rect();
			convertGlow(glowLocation, newGlowLocation);

			// Finds the entry added on touch down because the same hit rectangle converts to an
			// equal Rect, and Rect equality compares coordinates.
			queuedGlows.remove(newGlowLocation);
			this.invalidate(newGlowLocation);
		}
		
		private void convertGlow(Rect sourceRect,Rect destRect)
		{
			destRect.set(sourceRect);
			
			//	expand the provided size to accommodate the glow
			int cacheAdjust = (int) (sourceRect.width()*.75);
			// Grows the rectangle by 75% of its width or height on each side; a 100 by 40 hit box
			// at (0,0) becomes (-75,-30) to (175,70).
			destRect.left -= cacheAdjust;
			destRect.right += cacheAdjust;
			
			cacheAdjust = (int) (sourceRect.height()*.75);
			destRect.top -= cacheAdjust;
			destRect.bottom += cacheAdjust;

		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			
			//	draw all of the queued glows
			for (Rect cur : queuedGlows)
			{
				//	apply the raw size to the glow
				glow.setBounds(cur);
				glow.draw(canvas);
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(0, 0);
		}

	}

	public NavigationBar(SwypeInputMethod creatingInputMethod, Context context)
	{
		super(context);
		init(creatingInputMethod);
	}
	
	public NavigationBar(SwypeInputMethod creatingInputMethod, Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(creatingInputMethod);
	}
	
	public NavigationBar(SwypeInputMethod creatingInputMethod, Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(creatingInputMethod);
	}
	
	private void init(SwypeInputMethod creatingInputMethod)
	{
		inputMethod = creatingInputMethod;
		
		btnLayout = new LinearLayout(getContext());
		btnLayout.setId(R.id.nav_bar_buttons);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		btnLayout.setLayoutParams(layoutParams);
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(btnLayout);
		
		glowCanvas = new GlowCanvas(getContext());
		LayoutParams glowLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning all four edges to the button layout makes the overlay cover exactly the row of
		// buttons, so glow rectangles taken from the buttons' hit boxes fall at the matching
		// coordinates.
		glowLayoutParams.addRule(ALIGN_LEFT, btnLayout.getId());
		glowLayoutParams.addRule(ALIGN_RIGHT, btnLayout.getId());
		glowLayoutParams.addRule(ALIGN_TOP, btnLayout.getId());
		glowLayoutParams.addRule(ALIGN_BOTTOM, btnLayout.getId());
		glowCanvas.setLayoutParams(glowLayoutParams);
		addView(glowCanvas);
		
		Drawable background = KeyboardBitmapManager.getDrawableByName(getContext(), completeAssetName(LAYOUT_BACKGROUND), false, false);
		if (background != null)
		{
			setBackgroundDrawable(background);
		}
	}
	
	public void addCommand(String btnLabel, int keyCode)
	{
		Button btn = new Button(getContext());
		btn.setText(btnLabel);
		addCommand(btn, keyCode);
	}
	
	public void addCommandWithImage(String imageAssetName, int keyCode)
	{
		Drawable image = KeyboardBitmapManager.getDrawableByName(getContext(), completeAssetName(imageAssetName), false, false);
		ImageButton btn = new ImageButton(getContext());
		btn.setImageDrawable(image);
		addCommand(btn, keyCode);
	}
	
	public void addCommand(View btn, int keyCode)
	{
		//	set the background of the button
		Drawable buttonBackground = KeyboardBitmapManager.getDrawableByName(getContext(), completeAssetName(BUTTON_BACKGROUND), false, false);
		if (buttonBackground != null)
		{
			btn.setBackgroundDrawable(buttonBackground);
		}

		//	configure Button's layout; this determines button's size
		LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 on every button splits the row's width equally among them.
		btnLayoutParams.weight = 1;
		btn.setLayoutParams(btnLayoutParams);
		btn.setPadding(0, 10, 0, 10);
		
		//	add touch listener to button
		TouchListener touchListener = new TouchListener(keyCode);
		btn.setOnTouchListener(touchListener);
		
		btnLayout.addView(btn);
	}
	
	private String completeAssetName(String Name)
	{
		// Resolves a short asset name through the core's active display; the application context
		// must be a SwypeApplication or the cast fails.
		return ((SwypeApplication)getContext().getApplicationContext()).getSwypeCore().getActiveDisplayFile(Name);
	}
	
	private class TouchListener implements OnTouchListener, Runnable
	{
		// delay before a held button starts repeating, and the repeat period
		private static final int HOLD_INTERVAL   = 750;
		private static final int AUTO_REPEAT_INTERVAL = 150;
		
		private boolean isRepeating;
		private int vkc;
		
		public TouchListener(int vkc)
		{	
			this.vkc = vkc;
		}
		
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// show the glow
					Rect hitBox = new Rect();
					v.getHitRect(hitBox);
					glowCanvas.addGlow(hitBox);
					
					isRepeating = false;
					handler.postDelayed(this, HOLD_INTERVAL);
				break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// hide the glow
					hitBox = new Rect();
					v.getHitRect(hitBox);
					glowCanvas.removeGlow(hitBox);
					
					// fire the event and stop listening for key events
					if (!isRepeating && event.getAction() == MotionEvent.ACTION_UP)
					{
						performClick();
					}
					// Drops any pending repeat so it cannot fire after the finger lifts.
					handler.removeCallbacks(this);
					isRepeating = false;
				break;
			}
			
			// Returning false leaves the event to the view's own touch handling as well.
			return false;
		}
		
		//	repeats the command while the user is holding the button down
		public void run()
		{
			isRepeating = true;
			performClick();
			// Reposts itself, so repeats continue until touch up or cancel removes the callback.
			handler.postDelayed(this, AUTO_REPEAT_INTERVAL);
		}
		
		private void performClick()
		{
			inputMethod.propagateVkcToCore(vkc, /*initial*/ true);
		}
	}
}
