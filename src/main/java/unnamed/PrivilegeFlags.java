/*
 * Stores user privileges as boolean flags in a SparseBooleanArray keyed by a combination of
 * privilege and order statuses. General privileges use UNDEFINED for every status part, while
 * order privileges fill in the order status. Lookups for an order fall back from the exact status
 * and extended status, to the status alone, to the general privilege. Status and extended-status
 * transitions are answered by state graphs held in AccessControl.Grants.
 */
package unnamed;

import android.util.SparseBooleanArray;

import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;

public final class PrivilegeFlags {
    // Packs the privilege and the status values into a single mixed-radix index.
    private static int indexOf(UserPrivileges.Privilege privilege, Order.OrderStatus status, Order.OrderExtendedStatus extendedStatus, Order.OrderStatus statusCondition, Order.OrderExtendedStatus extendedStatusCondition) {
        // Each part is multiplied by the product of the value counts of the parts before it, so
        // distinct combinations get distinct keys: with, say, 3 privileges and 4 statuses,
        // privilege ordinal 2, status ordinal 1 and the rest at ordinal 0 give 2 + 1*3 = 5.
        return privilege.ordinal()
                + status.ordinal() * UserPrivileges.Privilege.values().length
                + extendedStatus.ordinal() * UserPrivileges.Privilege.values().length * Order.OrderStatus.values().length
                + statusCondition.ordinal() * UserPrivileges.Privilege.values().length * Order.OrderStatus.values().length * Order.OrderExtendedStatus.values().length
                + extendedStatusCondition.ordinal() * UserPrivileges.Privilege.values().length * Order.OrderStatus.values().length * Order.OrderExtendedStatus.values().length * Order.OrderStatus.values().length;
    }

    public static void setPrivilege(SparseBooleanArray privileges, UserPrivileges.Privilege privilege, boolean value) {
        int index = indexOf(privilege, Order.OrderStatus.UNDEFINED, Order.OrderExtendedStatus.UNDEFINED, Order.OrderStatus.UNDEFINED, Order.OrderExtendedStatus.UNDEFINED);
        // OR-ing with the current flag means a privilege once granted stays granted; passing false
        // never revokes it.
        privileges.put(index, privileges.get(index) || value);
    }

    /**
     * Grants the privilege for orders in this status whatever their extended status, because the
     * extended part of the key stays UNDEFINED.
     */
    public static void setOrderPrivilege(SparseBooleanArray privileges, Order.OrderStatus status, UserPrivileges.Privilege privilege) {
        int index = indexOf(privilege, status, Order.OrderExtendedStatus.UNDEFINED, Order.OrderStatus.UNDEFINED, Order.OrderExtendedStatus.UNDEFINED);

        boolean b = privileges.get(index);
        privileges.put(index, true);
    }

    public static boolean hasPrivilege(SparseBooleanArray privileges, UserPrivileges.Privilege privilege) {
        int index = indexOf(privilege, Order.OrderStatus.UNDEFINED, Order.OrderExtendedStatus.UNDEFINED, Order.OrderStatus.UNDEFINED, Order.OrderExtendedStatus.UNDEFINED);
        return privileges.get(index);
    }

    public static boolean hasOrderPrivilege(SparseBooleanArray privileges, Order.OrderStatus status, Order.OrderExtendedStatus extendedStatus, UserPrivileges.Privilege privilege) {
        // Example: a privilege granted only for status S is found through the second lookup for
        // any extended status under S, and a general grant is found for every status.
        int index = indexOf(privilege, status, extendedStatus, Order.OrderStatus.UNDEFINED, Order.OrderExtendedStatus.UNDEFINED);
        boolean statusExtentedHasPrivilege = privileges.get(index);
        index = indexOf(privilege, status, Order.OrderExtendedStatus.UNDEFINED, Order.OrderStatus.UNDEFINED, Order.OrderExtendedStatus.UNDEFINED);
        statusExtentedHasPrivilege = statusExtentedHasPrivilege || privileges.get(index);

        return statusExtentedHasPrivilege || hasPrivilege(privileges, privilege);
    }

    public static boolean canTransition(AccessControl.Grants grants, Order.OrderStatus startStatus, Order.OrderStatus endStatus) {
        // Asks the grants' status graph whether the move from startStatus to endStatus is marked.
        return grants.statusTransitions.hasTransition(startStatus, endStatus);
    }

    public static boolean canExtendedTransition(AccessControl.Grants grants, Order.OrderStatus status, Order.OrderExtendedStatus start, Order.OrderExtendedStatus end) {
        // Extended transitions are looked up per order status, so the same extended-status move
        // can be allowed under one status and not under another.
        return grants.extendedTransitions.get(status).hasTransition(start, end);
    }
}
