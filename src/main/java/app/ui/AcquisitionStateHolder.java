package app.ui;

/**
 * This singleton allows to determine while any acquisition process is running
 */
public enum AcquisitionStateHolder
{
	/**
	 * Process-wide acquisition state; it stays UNAVAILABLE until setState is called.
	 */
	INSTANCE;

	public enum AcquisitionState {UNAVAILABLE, READY, RECORDING, SAVING};

	public AcquisitionState state = AcquisitionState.UNAVAILABLE;

	public void setState(AcquisitionState state)
	{
		this.state = state;
	}
}
