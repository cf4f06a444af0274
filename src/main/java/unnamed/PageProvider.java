package unnamed;

/**
 * Source of pages for a pager: how many there are and the title of each.
 */
public interface PageProvider {

    int getCount();

    CharSequence getPageTitle(int position);
}
