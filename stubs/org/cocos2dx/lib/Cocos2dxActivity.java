// Stand-in for the cocos2d-x engine's activity: the C++ engine is not in this project,
// so there is no GL thread and the game view is a plain surface.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	// Without the engine there is no GL thread: the UI thread runs it.
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
