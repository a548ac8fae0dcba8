package at.anext.nxi;

/**
 * Callback that NXI calls when an update poll fails, currently with cause 0 and a null exception.
 */
public interface NXConnectionListener {
	
	public void connectionLost(int cause, Exception e);

}
