/*
 * Carries the outcome of a request as an integer status code, a text and any exceptions collected
 * along the way. Negative codes mark failure and zero or above marks success. Callers build one
 * with a status and text or from an exception, then may adjust it through the setters.
 */
package at.anext.nxi;

import java.util.Collection;
import java.util.LinkedList;

public class NXResponse {
  public static final int OK = 0;
  public static final int CLIENT_ERROR = -10000;
  public static final int CONNECTION_TIMEOUT = -10001;
  public static final int SOCKET_TIMEOUT = -10002;
  public static final int UNKNOWN_EXCEPTION = -10003;

  /**
   * The default constructor replaces this initial value with -1, so only the other two
   * constructors leave it set elsewhere.
   */
  private int status = CONNECTION_TIMEOUT;
  private Collection<Exception> exceptions = new LinkedList<Exception>();
  private String text;

  public NXResponse() {
    this.status = -1;
    this.text = "";
  }

  public NXResponse(int status, String text) {
    this.status = status;
    this.text = text;
  }

  /**
   * Sets CLIENT_ERROR, takes the exception's message as the text and keeps the exception in the
   * list.
   */
  public NXResponse(Exception exc) {
    this.status = CLIENT_ERROR;
    this.text = exc.getMessage();
    if (exc != null) {
      this.exceptions.add(exc);
    }
  }

  public void setOK() {
    this.status = OK;
  }

  /**
   * Any non-negative status passes, so 0 or 200 is OK, while -1 and the -1000x codes fail.
   */
  public boolean isOK() {
    return status >= 0;
  }

  public boolean isClientError() {
    return status == CLIENT_ERROR;
  }

  public int getStatus() {
    return status;
  }

  public String getText() {
    return text;
  }

  public Collection<Exception> getExceptions() {
    return exceptions;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void addException(Exception exception) {
    if (exception != null) {
      exceptions.add(exception);
    }
  }

  @Override
  public String toString() {
    return "response: status=" + status + " text='" + text + "'";
  }
}
