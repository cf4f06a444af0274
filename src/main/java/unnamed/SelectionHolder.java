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
	public void setSelection(final FragmentItemPagerAdapter.PageType selected);
	
	/**
	 * Gets stored selected page type.
	 * 
	 * @return Stored selected page type.
	 */
	public FragmentItemPagerAdapter.PageType getSelection();
	
	/**
	 * Clear stored selected page type.
	 */
	public void clearSelection();
}
