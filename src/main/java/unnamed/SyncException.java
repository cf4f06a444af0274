package unnamed;

/**
 * An error the user can correct: a failed validation or a rule of the data (a name that already
 * exists, a limit reached). The dialogs show it under the validation error title with its message.
 */
public class SyncException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyncException(String message) {
		super(message);
	}
}
