package com.solnelio.android.widget;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *	Central back end for the paint commands.  This class pools the paint commands and frames,
 *	groups the commands into frames and queues the finished frames for the listener to draw.
 *	
 */
public class PaintBuffer
{
	protected static final int MSG_FLUSH_FRAME = 1;

	/**
	 * Collects commands until FLUSH_DRAWING. It is null between flushes and checked out lazily on
	 * the next command.
	 */
	private Frame nextFrameToDraw;

	/**
	 * A Handler created with no arguments binds to the constructing thread's looper. Frame
	 * queueing and listener calls therefore happen on that thread.
	 */
	private final Handler handler = new MessageHandler(this);
	
	/**
	 * The paint command pool is used when a frame is checked in.  checkinFrame() uses the
	 * pool to recycle the frame's command objects.
	 */
	private final PaintCommand.Pool paintCommandPool = new PaintCommand.Pool();
	
	private final List<Frame> frameObjectPool = new ArrayList<Frame>();

	/**
	 * Frames checked in while the pool already holds this many are left for garbage collection.
	 */
	final int POOL_MAX_COUNT = 25;
	
	private final Queue<Frame> frameQueue = new ConcurrentLinkedQueue<Frame>();
	
	final int FRAME_MAX_COUNT = 25;

	private final PaintBufferListener listener;

	PaintBuffer(PaintBufferListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Checks out a frame from the pool if one is available or otherwise
	 * allocates a new one.
	 */
	synchronized Frame checkoutFrame()
	{
		return frameObjectPool.isEmpty() ?
			new Frame() :
			frameObjectPool.remove(frameObjectPool.size() - 1);
	}
	
	/**
	 * Returns a frame and its command objects to the pool.
	 */
	synchronized void checkinFrame(PaintBuffer.Frame frame)
	{
		// Recycle the PaintCommand objects
		frame.freeCommands(paintCommandPool);
		
		// Recycle the frame object, if the pool isn't
		// already full.
		if (frameObjectPool.size() < POOL_MAX_COUNT)
		{
			frameObjectPool.add(frame);
		}
	}
	
	/**
	 * Returns an entire collection of frames and their commands to the pool.
	 */
	synchronized void checkinFrames(Collection<PaintBuffer.Frame> frames)
	{
		// checkinFrame is also synchronized, and reentering the same lock is allowed.
		for (PaintBuffer.Frame frame : frames)
			checkinFrame(frame);
	}
	
	/**
	 * Tells the listener which screen area needs to get updated.
	 */
	private void notifyPaintBufferUpdated(Rect rect)
	{
		listener.paintBufferUpdated(rect);
	}

	/**
	 * Adds a frame to the drawing queue, reclaiming the oldest frames while
	 * the queue holds more than FRAME_MAX_COUNT frames.
	 */
	private synchronized void queueFrame(PaintBuffer.Frame frame)
	{
		// With 26 frames queued, one is reclaimed before the add, so the queue tops out at 26.
		// Reclaimed frames go back to the pool without being drawn.
		while (frameQueue.size() > FRAME_MAX_COUNT)
		{
			PaintBuffer.Frame frameToReclaim = frameQueue.poll();
			if (frameToReclaim != null)
			{
				// Reclaim expired drawing operations
				checkinFrame(frameToReclaim);
			}
		}
		
		// add to the drawing queue
		frameQueue.add(frame);
	}
	
	synchronized void addCommand(PaintCommand command)
	{		
		if (this.nextFrameToDraw == null)
		{
			this.nextFrameToDraw = checkoutFrame();
		}
		
		this.nextFrameToDraw.add(command);
		
		if (command.getType() == PaintCommandType.FLUSH_BUF)
		{
			int[] args = command.getIntArgs();
			// FLUSH_BUF needs at least four int args: left, top, right and bottom. They are merged
			// into the frame's dirty area.
			Rect flushArea = new Rect(args[0], args[1], args[2], args[3]);
			this.nextFrameToDraw.addDirtyRect(flushArea);
		}
		else if (command.getType() == PaintCommandType.FLUSH_DRAWING)
		{	
			// hand the finished frame to the handler, which queues it and notifies the listener
			handler.obtainMessage(PaintBuffer.MSG_FLUSH_FRAME, nextFrameToDraw).sendToTarget();
			// The posted frame now belongs to the handler, and the next command checks out a fresh
			// frame.
			this.nextFrameToDraw = null;
		}
	}

	synchronized PaintBuffer.Frame getNextFrame()
	{
		return frameQueue.poll();
	}

	synchronized void getAllFrames(Collection<PaintBuffer.Frame> frames)
	{
		PaintBuffer.Frame frame;
		while ((frame = getNextFrame()) != null)
		{
			frames.add(frame);
		}
	}

	/**
	 * Empties the buffer.
	 */
	synchronized void clear()
	{
		PaintBuffer.Frame frame;
		while ((frame = getNextFrame()) != null)
		{
			checkinFrame(frame);
		}		
	}
	
	/** Returns global pool of commands. */
	PaintCommand.Pool getPaintCommandPool()
	{
		return paintCommandPool;
	}

	/**
	 * Listener interface for indicating that the PaintBuffer has been updated
	 * and that the View should be triggered.
	 */
	public static interface PaintBufferListener
	{
		void paintBufferUpdated(Rect changedRect);
	}
	
	static class Frame extends ArrayList<PaintCommand>
	{
		static final long serialVersionUID = 0xdeadbeef;
		private final Rect dirty = new Rect();
		
		Frame()
		{
			// Initial capacity of 12 commands.
			super(12);
		}
		
		protected void freeCommands(PaintCommand.Pool pool)
		{
			for (PaintCommand cur : this)
			{
				pool.checkin(cur);
			}
			super.clear();
			dirty.setEmpty();
		}
		
		protected void addDirtyRect(Rect rect)
		{
			dirty.union(rect);
		}
		
		public Rect getDirtyRect()
		{
			return dirty;
		}
	}
	
	private static class MessageHandler extends Handler
	{
		final Rect EMPTY_RECT = new Rect();
		
		/**
		 * Held weakly so a pending message does not keep the buffer alive. If the buffer has been
		 * collected, the message is ignored.
		 */
		private final WeakReference<PaintBuffer> weakParent;
		
		public MessageHandler(PaintBuffer parent)
		{
			this.weakParent = new WeakReference<PaintBuffer>(parent);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case PaintBuffer.MSG_FLUSH_FRAME:
				{
					PaintBuffer parent = this.weakParent.get();
					// The listener is still notified, with an empty rect, when the message carries
					// no frame.
					Rect dirty = EMPTY_RECT;
					
					if (parent != null)
					{
						// add the frame to the ready state, and notify that we're ready to flush the drawing queue
						if (msg.obj != null)
						{
							PaintBuffer.Frame frame = (Frame)msg.obj;
							// queueFrame may reclaim older undrawn frames to stay within
							// FRAME_MAX_COUNT.
							parent.queueFrame(frame);
							dirty = frame.getDirtyRect();
						}
						
						parent.notifyPaintBufferUpdated(dirty);
					}
				}
			}
		}
	}
}
