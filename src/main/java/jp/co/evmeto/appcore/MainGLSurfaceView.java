/*
 * A GL view that drives a native engine at a fixed pace. When a window surface is created, a
 * background thread starts requesting a render at least every 16 ms; the renderer draws only on
 * those requests. The first frame initializes the engine with the view size. Later frames either
 * carry out a requested shutdown or, after skipping 10 frames following surface creation, dispatch
 * queued events and run one engine step, optionally capturing the screen. Native calls are
 * serialized on the Native class lock, and touches are queued through EventForNative for that
 * step.
 */
package jp.co.evmeto.appcore;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.IntBuffer;
import java.util.Timer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import jp.co.evmeto.appcore.proxy.EventForNative;
import jp.co.evmeto.appcore.proxy.Native;

public class MainGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static String TAG = "appcore/MainGLSurfaceView";
	
    /**
     * Set from outside to request one capture during the next engine step; onDrawFrame clears it
     * and stores a 640x1036 bitmap in captured.
     */
    public boolean capture;
    public Bitmap captured;

	private Handler ui_handler_;
	private boolean finished_;
	private boolean initialized_;
	private boolean request_finish_;
	/**
	 * Frames still to skip before running the engine; set to 10 on each new window surface and
	 * decremented once per drawn frame.
	 */
	private int delay_mainloop_count_;

	private Timer debug_timer_;
	private int fps_counter_;
	private TextView debug_text_;
	/**
	 * Cycles 0, 1, 2 via the debug button: 0 shows FPS plus memory, 1 shows FPS only, and 2 leaves
	 * the text unchanged.
	 */
	private int debug_draw_mode_;
	
	// Requests a render roughly every FPS_MS milliseconds.
	private static class UpdateThread extends Thread {
		private GLSurfaceView gl_surface_view_;
		/**
		 * volatile so a cancel() from the GL thread is seen by the loop without locking.
		 */
		private volatile boolean active_;
		
		public UpdateThread(GLSurfaceView gl_surface_view) {
			super(UpdateThread.class.getSimpleName());
			active_ = true;
			gl_surface_view_ = gl_surface_view;
		}

		public void cancel() {
			active_ = false;
		}
		
		public void run() {
			while(active_) {
				long start_time = SystemClock.elapsedRealtime();

				gl_surface_view_.requestRender();

				// Waits in 1 ms sleeps until 16 ms have passed since the request; rechecking
				// active_ lets cancel() stop the thread within about a millisecond.
				while(active_) {
					if (SystemClock.elapsedRealtime() - start_time < Define.FPS_MS) {
						try {
							Thread.sleep(1);
						} catch (Exception ie){}
					} else {
						break;
					}
				}
			}
		}
	}

	public MainGLSurfaceView(Context context) {
        super(context);
        initGLSurfaceView();
	}

    public MainGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGLSurfaceView();
    }

	private void initGLSurfaceView() {
		Utils.trace(TAG, "initGLSurfaceView()");
		// GLSurfaceView requires the surface factory to be set before setRenderer, which would
		// otherwise throw.
		setEGLWindowSurfaceFactory(new OurWindowSurfaceFactory(getHolder()));

		try {
			ui_handler_ = new Handler(Looper.getMainLooper());
			setRenderer(this);
			// Frames are drawn only on requestRender, so UpdateThread sets the frame rate.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			setPreserveEGLContextOnPause(true);
		} catch( NullPointerException e ) {
			e.printStackTrace();
		}
		
		initialized_ = false;
		finished_ = false;
		request_finish_ = false;
		delay_mainloop_count_ = 0;

		capture = false;
		captured = null;
		
		// Debug views are looked up on the UI thread and hidden
		ui_handler_.post(new Runnable() {
			public void run() {
				ViewGroup root = Utils.findViewByIdUP(MainGLSurfaceView.this, R.id.root);
				final TextView text_view_debug = root.findViewById(R.id.textViewDebug);
				MainGLSurfaceView.this.debug_text_ = text_view_debug;
				ImageButton button_debug = root.findViewById(R.id.buttonDebug);
				Button button_debug_sound = root.findViewById(R.id.buttonDebugSound);
				button_debug.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						synchronized(MainGLSurfaceView.class) {
							view.playSoundEffect(SoundEffectConstants.CLICK);
							// Done under the class lock that debugUpdate also holds while reading
							// the mode.
							debug_draw_mode_ += 1;
							debug_draw_mode_ %= 3;
							text_view_debug.setText("");
						}
					}
				});
				button_debug_sound.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MainGLSurfaceView.this.queueEvent(new Runnable() {
							@Override
							public void run() {
								for(int i=0; i<100; i++) {
									Math.random();
								}
							}
						});
					}
				});
				MainGLSurfaceView.this.debug_text_.setVisibility(GONE);
				button_debug.setVisibility(GONE);
				button_debug_sound.setVisibility(GONE);
			}
		});
	}
    
	// Keeps the 640x1136 aspect ratio, never exceeding the given size.
	@Override
	protected void onMeasure(int width_measure_spec, int height_measure_spec) {
		int width = MeasureSpec.getSize(width_measure_spec);
		int height = MeasureSpec.getSize(height_measure_spec);
		
		// The smaller scale keeps both sides inside the bounds; e.g. 1080x1920 gives ratios 1.6875
		// and about 1.690, so 1.6875 and a 1080x1917 fit.
		float ratio_width = (float)width / (float)Define.IPHONE5_SCREEN_WIDTH;
		float ratio_height = (float)height / (float)Define.IPHONE5_SCREEN_HEIGHT;
		float ratio = Math.min(ratio_width, ratio_height);
		
		int fit_width = Math.round(Define.IPHONE5_SCREEN_WIDTH * ratio);
		int fit_height = Math.round(Define.IPHONE5_SCREEN_HEIGHT * ratio);
		
		// Rounding can overshoot the available size by a pixel, so it is clamped.
		if( fit_width > width ) {
			fit_width = width;
		}
		if( fit_height > height ) {
			fit_height = height;
		}
	
		// UNSPECIFIED is mode 0, so each spec equals the plain size.
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(fit_width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(fit_height, MeasureSpec.UNSPECIFIED));
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		// The engine step does not run on this first frame; it only initializes with the current
		// view size.
		if (!initialized_) {
			initialized_ = true;
			synchronized (Native.class) {
				Native.initWithFrame(0, 0, getWidth(), getHeight());
				((MainActivity)getContext()).initCGM();
			}
		}
		else if (request_finish_) {
			request_finish_ = false;
			final Activity activity = (Activity)getContext();
			if (!activity.isFinishing()) {
				synchronized (Native.class) {
					Native.applicationWillTerminate();
				}
				finished_ = true;
				ui_handler_.post(new Runnable() {
					public void run() {
						activity.finish();
					}
				});
			}
		}
		else if (!finished_) {
			if( delay_mainloop_count_ > 0 ) {
				delay_mainloop_count_--;
			}
			else {
				synchronized(Native.class) {
					// Queued input is delivered before the step so this frame sees it.
					EventForNative.eventProc();
					Native.mainloop();
					
					// Page capture via glReadPixels
					if( capture ) {
						// Based on a 1136-row layout: it skips the bottom 100 rows and reads 1036,
						// the shape of the 640x1036 output. For a height of 1136, that reads rows
						// 100 to 1135. Multiplying before dividing keeps the integer precision.
						final int top_margin = getHeight() * 100 / Define.IPHONE5_SCREEN_HEIGHT;
						
						int width = getWidth();
						// For height 1920: top_margin = 192000/1136 = 169 and height =
						// 1989120/1136 = 1750, so rows 169 to 1918 are read.
						int height = getHeight() * 1036 / Define.IPHONE5_SCREEN_HEIGHT;
						
						int[] buf_in = new int[width*height];
						int[] buf_out = new int[buf_in.length];
						IntBuffer ib = IntBuffer.wrap( buf_in );
						ib.position(0);
						try {
							// GL rows start at the bottom, so top_margin skips the lowest rows.
							gl.glReadPixels(0, top_margin, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
							for (int y=0 ; y<height ; y++) {
								for (int x=0 ; x<width ; x++) {
									int pixel = buf_in[y*width+x];
									// Swap red and blue, and flip vertically
									pixel = (pixel & 0xFF00FF00) | ((pixel << 16) & 0xFF0000) | ((pixel >> 16) & 0xFF);
									// GL returns rows bottom-up while Bitmap expects top-down;
									// with height 1750, GL row 0 lands in bitmap row 1749.
									buf_out[(height-y-1)*width + x] = pixel;
								}
							}
							
							Bitmap src = Bitmap.createBitmap( buf_out, width, height, Bitmap.Config.ARGB_8888 );
							// Scaled without filtering to a fixed 640x1036 whatever the screen
							// size.
							captured = Bitmap.createScaledBitmap( src, Define.IPHONE5_SCREEN_WIDTH, 1036, false );
						}
						catch( GLException e ) {
							Utils.trace(TAG, "capture error "+e);
						}
						
						// Cleared even after a GLException, so each request yields at most one
						// attempt and captured keeps its earlier value on failure.
						capture = false;
					}
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Utils.trace(TAG, "onSurfaceChanged("+width+", "+height+")");
		synchronized (Native.class) {
			// Uses the view's current size rather than the callback arguments.
			Native.onSurfaceChanged(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Utils.trace(TAG, "onSurfaceCreated()");
		synchronized (Native.class) {
			Native.onSurfaceCreated();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x, y;

		x = event.getX();
		y = event.getY();
		
		int action;
		switch (event.getAction()) {
		// Any unlisted action, including cancel and secondary-pointer actions, is reported as an
		// up.
		default:
		case MotionEvent.ACTION_UP:
			action = EventForNative.TOUCH_STATE_UP;
			break;
		case MotionEvent.ACTION_DOWN:
			action = EventForNative.TOUCH_STATE_DOWN;
			break;
		case MotionEvent.ACTION_MOVE:
			action = EventForNative.TOUCH_STATE_MOVE;
			break;
		}

		EventForNative.addTouch(x, y, action);
		
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}
	
	public boolean isInitialized() {
		return initialized_;
	}
	
	public boolean isFinished() {
		return finished_;
	}

	public void requestFinish() {
		// Read by the GL thread on its next frame, which then terminates the engine.
		request_finish_ = true;
	}
	
	public boolean isRequestFinish() {
		return request_finish_;
	}

    private void debugFrameCount() {
		synchronized (MainGLSurfaceView.class) {
			fps_counter_++;
		}
    }
    
    private void debugUpdate() {
    	try {
    	synchronized (MainGLSurfaceView.class) {
	    	// The count is reset on each read, so the shown FPS is frames per call interval.
	    	int fps = fps_counter_;
	    	fps_counter_ = 0;
	    	if( debug_draw_mode_ == 0 || debug_draw_mode_ == 1 ) {
		        final StringBuffer text_buffer = new StringBuffer();
		        text_buffer.append(String.format("FPS:%3d", fps));
		        if( debug_draw_mode_ == 0 ) {
			        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			        ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
			        am.getMemoryInfo(mi);
			        text_buffer.append(String.format("\nlinux heap avail:%.3fMB", 
			        								mi.availMem / 1024.0f / 1024.0f));
			        
			        long native_heap_max = Debug.getNativeHeapSize();
			        long native_heap_using = Debug.getNativeHeapAllocatedSize();
			        text_buffer.append(String.format("\napp native heap:%.3f/%.3fMB", 
			        								native_heap_using / 1024.0f / 1024.0f,
			        								native_heap_max / 1024.0f / 1024.0f));
			        
			        Runtime rt = Runtime.getRuntime();
			        long dalvik_max = rt.totalMemory();
			        long dalvik_free = rt.freeMemory();
			        // Used is the allocated heap minus its free part; maxMemory is the limit the
			        // heap can grow to, shown in whole MB.
			        long dalvik_using = dalvik_max - dalvik_free;
			        long dalvik_limit = rt.maxMemory();
			        text_buffer.append(String.format("\napp dalvik heap:%.3f/%.3fMB(MAX:%d)", 
			        								dalvik_using / 1024.0f / 1024.0f,
			        								dalvik_max / 1024.0f / 1024.0f,
			        								dalvik_limit / 1024 / 1024 ));
		        }
		        // Views may only be changed on the main thread, so the text is posted there.
		        ui_handler_.post(new Runnable() {
					public void run() {
						if (debug_text_ != null) {
							debug_text_.setText(text_buffer.toString());
						}
					}
				});
	    	}
    	}
    	}
    	catch( Exception e ) {
    	}
    }
    
    /**
     * Ties the UpdateThread's lifetime to the window surface, so render requests run only while a
     * surface exists.
     */
    private class OurWindowSurfaceFactory implements EGLWindowSurfaceFactory {
    	private UpdateThread update_thread_;
    	
    	public OurWindowSurfaceFactory(SurfaceHolder surface_holder) {
    	}
    	
		@Override
		public EGLSurface createWindowSurface(EGL10 egl10, EGLDisplay display, EGLConfig config, Object native_window) {
			Utils.trace(TAG, "createWindowSurface()");
			Thread.currentThread().setName("app:GLThread");
			// Each new surface restarts the 10-frame delay before the engine steps.
			delay_mainloop_count_ = 10;
			fps_counter_ = 0;
			
			update_thread_ = new UpdateThread(MainGLSurfaceView.this);
			update_thread_.setName("app:UpdateThread");
			update_thread_.start();
			
			return egl10.eglCreateWindowSurface(display, config, native_window, null);
		}

		@Override
		public void destroySurface(EGL10 egl10, EGLDisplay display, EGLSurface surface) {
			Utils.trace(TAG, "destroySurface()");
			if (debug_timer_ != null) {
				debug_timer_.cancel();
				debug_timer_ = null;
			}
			if (update_thread_ != null) {
				update_thread_.cancel();
				try {
					// Waits up to 100 ms for the thread to stop requesting renders before the
					// surface is destroyed.
					update_thread_.join(100);
				} catch (InterruptedException e) {}
				update_thread_ = null;
			}
			egl10.eglDestroySurface(display, surface);
		}
    }
}
