package info.lantador.ebpocketfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Relaunches the main screen after a settings change (EBPocket.restartHandler).
 */
public class SplashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, EBPocket.class));
		finish();
	}
}
