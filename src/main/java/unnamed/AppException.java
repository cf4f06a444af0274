/*
 * Checked Exception subclass that can be built with or without a message.
 */
package unnamed;

public final class AppException extends Exception
{
  private static final long serialVersionUID = 1L;

  public AppException() { }
  public AppException(String message)
  {
    super(message);
  }
}
