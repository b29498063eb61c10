// Stand-in for the Unity player activity that the Unity export provides. It runs no engine: it
// shows a plain view where the player would be, and declares the calls that the game makes into
// the app (getGameMode, getGameTeam, gameCommand), which a test makes in the game's place.
package com.company.product;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class OverrideUnityActivity extends Activity {
    protected FrameLayout mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an empty FrameLayout; unlike Unity's player activity, no engine starts.
        mUnityPlayer = new FrameLayout(this);
        setContentView(mUnityPlayer);
    }

    protected abstract int getGameMode();

    protected abstract int getGameTeam();

    protected abstract void gameCommand(String command);
}
