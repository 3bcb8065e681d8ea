/*
 * Keeps one toast on screen for a set time by calling show on every tick, each countDownInterval
 * ms, and cancel once millisInFuture ms have passed; the activity argument is not kept.
 */
package app.ui;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.welbetia.ar.control.SimulatorActivity;

public class ToastCountdownTimer extends CountDownTimer
{
	public final Toast toast;

	public ToastCountdownTimer(SimulatorActivity activity, long millisInFuture, long countDownInterval, Toast toast)
	{
		super(millisInFuture, countDownInterval);
		this.toast = toast;
	}

	@Override
	public void onFinish()
	{
		toast.cancel();
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		toast.show();
	}
}
