package unnamed;

/**
 * Base of the holders of the signing certificates that packages are checked against.
 */
public abstract class SignatureValidator {
}
