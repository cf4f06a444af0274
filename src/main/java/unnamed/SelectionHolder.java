package unnamed;

/**
 * Gets or retains the selected page type.
 * 
 */
public interface SelectionHolder {
	
	/**
	 * Stores the selected page type.
	 * 
	 * @param selected
	 *            Page type for which selection will be stored.
	 */
	public void setSelection(final PagerFragment.PageType selected);
	
	/**
	 * Gets stored selected page type.
	 * 
	 * @return Stored selected page type.
	 */
	public PagerFragment.PageType getSelection();
	
	/**
	 * Clear stored selected page type.
	 */
	public void clearSelection();
}
