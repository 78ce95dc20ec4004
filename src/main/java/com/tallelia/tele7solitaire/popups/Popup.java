package com.tallelia.tele7solitaire.popups;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tallelia.tele7solitaire.R;

/**
 * Base dialog for all popups: no title, 40% dim behind, background from R.color.empty, and
 * immersive fullscreen kept on.
 */
@SuppressLint("NewApi")
public class Popup extends Dialog{

	Context context;
	
	public Popup(Context ctx) {
		
		super(ctx);
		
		this.context = ctx;
        // Requesting the feature here runs before any subclass calls setContentView, which it
        // must.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setDimAmount(0.4f);

		// en cas de retour du focus à la fenêtre, reset le mode
		// IMMERSIVE
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the system bars reappear, the hide flags are applied again.
                setSystemUiVisibilityMode();
            }
        });

        getWindow().setBackgroundDrawableResource(R.color.empty);

		setSystemUiVisibilityMode();

	}

	protected View setSystemUiVisibilityMode() {
		View decorView = getWindow().getDecorView();
		// Set the IMMERSIVE flag.
		// Set the content to appear under the system bars.
		int options = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(options);
		return decorView;
	}

    @Override
    public void show(){

        // not focusable while showing, so the system bars stay hidden
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setSystemUiVisibilityMode();
        super.show();
        // Clearing the flag only after super.show() lets the shown dialog take focus and input.
        // The set, show, clear order must be kept.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

}
