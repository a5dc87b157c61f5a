// Stand-in for GameMaker's Android runner activity (a whole engine, not rebuilt here): it only
// makes itself the CurrentActivity that BackupActivity's static calls use.
package com.norriren.cowboywithagatlinggundemo;

import android.app.Activity;
import android.os.Bundle;

public class RunnerActivity extends Activity {
	public static Activity CurrentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CurrentActivity = this;
	}
}
