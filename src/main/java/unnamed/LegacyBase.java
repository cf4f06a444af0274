/*
 * Declares an empty subclass of BaseModel that adds no members.
 */
package unnamed;

public class LegacyBase extends BaseModel { }
