package app.net;

/**
 * Provides a mechanism for checking for network connectivity.
 */
public interface NetworkChecker {

  /**
   * Returns true if the device is currently connected to a network.
   */
  boolean isConnected();

}
