package unnamed;

/**
 * Root of the app's constant holders (LegacyBase and the classes built on it).
 */
public class BaseModel {
}
