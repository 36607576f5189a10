/*
 * A GLSurfaceView that hosts the native player. init sets up EGL and installs a BladeGL2Renderer,
 * and the public play, stop, label, variable and touch-mode calls are queued onto the GL thread,
 * where the renderer calls native code. Touches are copied and forwarded only while touch mode is
 * "swf". That flag is written on the GL thread and in onPause and read on both threads, so it is
 * volatile.
 */
package jp.co.evbelio.wol.gl2;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import jp.co.tordalix.util.Trace;

public class BladeGL2SurfaceView extends GLSurfaceView
{
    private BladeGL2Renderer    mRenderer = null;
    private String              mJsCallback;
    private volatile boolean    mTouchEvent = false;

    public BladeGL2SurfaceView(Context context)
    {
        super(context);
    }

    public BladeGL2SurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * GLSurfaceView needs the context factory and config chooser set before setRenderer, and it
     * allows setRenderer only once, so init must run exactly once per view.
     */
    public void init(
            boolean translucent,
            int depth,
            int stencil,
            BladeGL2ConfigChooser.IllegalConfigListener listener
            )
    {
        if (translucent)
        {
            this.setZOrderOnTop(true);
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        this.setEGLContextFactory(new BladeGL2ContextFactory());

        BladeGL2ConfigChooser chooser;
        if (translucent)
        {
            // Translucent mode needs alpha, so it asks for 8 bits in every channel; opaque mode
            // asks for 5-bit colour channels and no alpha.
            chooser = new BladeGL2ConfigChooser(8, 8, 8, 8, depth, stencil, listener);
        }
        else
        {
            chooser = new BladeGL2ConfigChooser(5, 5, 5, 0, depth, stencil, listener);
        }
        this.setEGLConfigChooser(chooser);

        mRenderer = new BladeGL2Renderer(this.getContext());
        this.setRenderer(mRenderer);
    }

	@Override
	public boolean onTouchEvent(final MotionEvent original)
	{
		// The system reuses its event once this returns, so the GL thread reads a copy.
		final MotionEvent event = MotionEvent.obtain(original);
		queueEvent(new Runnable()
		{
		    public void run()
		    {
				// Only pointer id 0 passes this check; other fingers are ignored, and getX/getY
				// read the first pointer index.
				int idx = event.getActionIndex();
				int id = event.getPointerId(idx);

		        if (id <= 0)
		        {
					// Masking removes the pointer-index bits; secondary-pointer down and up
					// actions match no case and are dropped.
					int action = event.getAction() & MotionEvent.ACTION_MASK;
					float x = event.getX();
					float y = event.getY();

			        switch (action)
			        {
			        case MotionEvent.ACTION_DOWN:
			        	// The flag is checked again on the GL thread because it may have changed
			        	// since the event was queued.
			        	if (mTouchEvent)
			        	{
			        		mRenderer.onTouchesBegan(x, y);
			        	}
			            break;

			        case MotionEvent.ACTION_MOVE:
			        	if (mTouchEvent)
			        	{
			        		mRenderer.onTouchesMoved(x, y);
			        	}
			            break;

			        case MotionEvent.ACTION_UP:
			        	if (mTouchEvent)
			        	{
			        		mRenderer.onTouchesEnded();
			        	}
			            break;

			        case MotionEvent.ACTION_CANCEL:
			        	if (mTouchEvent)
			        	{
			        		mRenderer.onTouchesCancelled();
			        	}
			        	break;
			        }
		        }
		        // The copy is recycled on every path, whether or not it was forwarded.
		        event.recycle();
            }
        });

		// In swf touch mode the event is consumed; otherwise normal view handling decides.
		return (mTouchEvent) ? true : super.onTouchEvent(original);
	}

    @Override
    public void onResume()
    {
    	if (mRenderer != null)
    	{
    		queueEvent(new Runnable()
    		{
    			public void run()
    			{
    				// mJsCallback is read here on the GL thread, so the renderer gets the callback
    				// stored by the latest PlaySwf.
    				mRenderer.onResume(mJsCallback);
    			}
    		});
    	}
        super.onResume();
    }

    @Override
    public void onPause()
    {
    	if (mRenderer != null)
    	{
    		queueEvent(new Runnable()
    		{
    			public void run()
    			{
    				mRenderer.onPause();
    			}
    		});
    	}
        super.onPause();
        // Touch forwarding stays off after a pause until PlaySwf or setTouchMode turns it back on.
        mTouchEvent = false;
    }

    public void onDestroy()
    {
    	if (mRenderer != null)
    	{
    		queueEvent(new Runnable()
    		{
    			public void run()
    			{
    				mRenderer.onDestroy();
    			}
    		});
    	}
    }

    public boolean isInitGameFinished()
    {
    	// This is false until init has installed a renderer and that renderer has seen its first
    	// surface change.
    	return (mRenderer != null) ? mRenderer.isInitGameFinished() : false;
    }

    public String getJsCallback()
    {
    	return mJsCallback;
    }

	public void PlaySwf(final String swffile, final String option,
			final String mode, final String touch, final int layout, final String variables,
			final String flashVars, final String jsCallback)
	{
        queueEvent(new Runnable() {
            public void run()
            {
                if (mRenderer != null)
                {
                    mTouchEvent = false;
                    // Any touch value other than "swf" turns forwarding off. The callback is
                    // stored here for use on later resumes.
                    if (touch.equals("swf"))
                    {
                    	mTouchEvent = true;
                    }
                    mJsCallback = jsCallback;
                	mRenderer.onPlay(swffile, option, mode, layout, variables, flashVars);
                }
            }
        });
	}

	public void StopSwf(final int mode)
	{
        queueEvent(new Runnable()
        {
            public void run()
            {
                if (mRenderer != null)
                {
                    mRenderer.onStop(mode);
                }
        		// Touch forwarding is cleared even when there is no renderer.
        		mTouchEvent = false;
            }
        });
	}

	public void ReplaySwf()
	{
        queueEvent(new Runnable()
        {
            public void run()
            {
                if (mRenderer != null)
                {
                    mRenderer.onReplay();
                }
            }
        });
	}

	public void setSwfLabel(final String label)
	{
        queueEvent(new Runnable()
        {
            public void run()
            {
                if (mRenderer != null)
                {
                    mRenderer.onSetLabel(label);
                }
            }
        });
	}

	public void setSwfVariables(final String variables)
	{
        queueEvent(new Runnable()
        {
            public void run()
            {
                if (mRenderer != null)
                {
                    mRenderer.onSetVariables(variables);
                }
            }
        });
	}

	public void setTouchMode(final String touch)
	{
        queueEvent(new Runnable()
        {
            public void run() 
            {
                if (mRenderer != null)
                {
                    mTouchEvent = false;
                    // Focusability has to be changed on the UI thread, so it is posted through the
                    // host activity, and the view's context must be an Activity for this cast.
                    // Other touch values never clear focusability.
                    if(touch.equals("swf"))
                    {
                    	mTouchEvent = true;
                		((Activity)BladeGL2SurfaceView.this.getContext()).runOnUiThread(new Runnable()
                		{
								@Override
								public void run()
								{
									BladeGL2SurfaceView.this.setFocusable(true);
    	                        	Trace.log(Log.INFO, "setFocusable");
								}
                		});
                    }
                }
            }
        });
	}
}
