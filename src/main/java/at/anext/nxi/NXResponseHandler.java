/*
 * Callback receiving a finished response together with a caller-supplied context object.
 */
package at.anext.nxi;

public interface NXResponseHandler<T> {
  void handleAsync(NXResponse response, T context);
}
