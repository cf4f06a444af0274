/*
 * Builds and caches the current user's permissions from stored role and privilege lists, and
 * answers permission checks against them. loadPermissions reads both lists from SecurePrefs once
 * and falls back to a single default role when none is stored. It then fills a fresh Grants object
 * with per-privilege flags, a graph of allowed order status moves and, for each order status, a
 * graph of allowed extended status moves. Each public check calls loadPermissions first, so the
 * cache is built on first use, and setRoles stores new lists, clears the cached ones and rebuilds.
 * PrivilegeFlags and StateGraph hold the flag encoding and the graph logic; this class only feeds
 * and queries them.
 */
package unnamed;

import android.util.SparseBooleanArray;

import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Order.OrderExtendedStatus;
import com.ixlara.ecat.core.data.domainentities.Order.OrderStatus;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges.Privilege;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.UserRoles.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StateGraphs.StateGraph;

import static com.ixlara.ecat.core.data.domainentities.Order.OrderStatus.*;
import static com.ixlara.ecat.core.data.domainentities.UserPrivileges.Privilege.*;

/**
 * Controls access to certain system features, depending on the roles granted to the user.
 */

public final class AccessControl
{
	/**
	 * Cached role list. Null means "not loaded yet": loadPermissions does all its work only while
	 * this is null, and setRoles sets it back to null to force a rebuild.
	 */
	public static List<Role> roles;
	/**
	 * Replaced by a new Grants on every rebuild in loadPermissions, so callers should read it
	 * again after setRoles rather than keep an old reference.
	 */
	public static Grants grants;
	/**
	 * Extra privileges loaded from storage. After the role switch has written its flags, each one
	 * is set to true.
	 */
	private static List<Privilege> privileges;

	/**
	 * Holds everything a permission check needs: flat privilege flags plus transition graphs. It
	 * is created empty, filled by loadPermissions through addTransition and setPrivilege calls,
	 * and then finished with reset.
	 */
	public static final class Grants
	{
		/**
		 * Written and read only through PrivilegeFlags helpers, which decide how privileges (and
		 * per-order-status privileges) map onto keys in this array.
		 */
		SparseBooleanArray privilegeFlags = new SparseBooleanArray();
		/**
		 * One graph over every OrderStatus value. Roles add edges to it, and canTransitionStatus
		 * asks PrivilegeFlags.canTransition to check a source/destination pair against it.
		 */
		StateGraph statusTransitions;
		/**
		 * Keyed by the order's main status, so whether an extended status may change depends on
		 * which main status the order is in. For example, a PREPARER gets edges only in the
		 * CLOSED, VERIFIED and PAID graphs.
		 */
		Map<OrderStatus, StateGraph> extendedTransitions;

		public Grants()
		{
			// Nodes are all OrderStatus values, so any status can take part in an edge even if no
			// role connects it.
			this.statusTransitions = new StateGraph(OrderStatus.values());
			this.extendedTransitions = new HashMap<>();
			// A graph is created for every OrderStatus value here. That is why loadPermissions can
			// call extendedTransitions.get(status).addTransition without a null check for any
			// OrderStatus constant.
			for (OrderStatus status: OrderStatus.values())
			{
				this.extendedTransitions.put(status, new StateGraph(OrderExtendedStatus.values()));
			}
		}

		/**
		 * Calls computeClosure on the status graph and then on each per-status extended graph.
		 * loadPermissions calls this once, after every role's addTransition calls, so the computed
		 * result covers the edges of all roles together.
		 */
		public final void reset()
		{
			this.statusTransitions.computeClosure();
			for (OrderStatus status: OrderStatus.values())
			{
				this.extendedTransitions.get(status).computeClosure();
			}
		}
	}

	/**
	 * Rebuilds the cache when roles is null and does nothing otherwise. It is synchronized with
	 * setRoles, getRoleNames and hasRole, so a rebuild and a reset of the cache cannot interleave
	 * in those methods. Steps: read roles, default them if empty, read privileges, add each role's
	 * flags and edges, set the extra privileges to true, then finish the graphs with reset.
	 */
	public static synchronized void loadPermissions()
	{
		if (roles == null)
		{
			if (roles == null)
			{
				// Stored roles live under the "URPK" key; saveRoleData writes the same key.
				UserRoles dbRoles = SecurePrefs.getPref(UserRoles.class, "URPK");
				if (dbRoles != null)
				{
					// A stored entity whose list is null is given an empty list, so convertList
					// always receives a list and roles ends up non-null.
					if (dbRoles.roleList == null)
					{
						dbRoles.roleList = new ArrayList<>();
					}
					// The converted list replaces the stored one, and that list is what roles
					// receives below.
					dbRoles.roleList = ListConverter.convertList(Role.class, dbRoles.roleList);
				}

				// Nothing stored gives an empty list, which the fallback below then replaces.
				roles = (dbRoles != null ? dbRoles.roleList : new ArrayList<>());
			}

			// Fallback for an empty role list. With no signed-in user (getUser() returns null) the
			// role is SUPERUSER; with a signed-in user it is ANONYMOUS. After this step roles
			// always holds at least one role, which getRoleNames depends on.
			if (roles == null || roles.size() == 0)
			{
				if (SignInManager.getInstance().getUser() == null)
				{
					// Arrays.asList gives a fixed-size list, so code that later tries to add to or
					// remove from roles would get an UnsupportedOperationException.
					roles = Arrays.asList(Role.SUPERUSER);
				}
				else
				{
					roles = Arrays.asList(Role.ANONYMOUS);
				}
				// Persists the default so the next load reads it back. saveRoleData also writes
				// the privilege entity under "URAPPK" with a null list, overwriting what was there
				// before it is read just below.
				saveRoleData(roles, null);
			}

			// Only null after a first load or a setRoles call, both of which also clear roles, so
			// roles and privileges are reloaded together.
			if (privileges == null)
			{
				// Read with the same null-list handling as the roles above. A stored entity with a
				// null list (as saveRoleData writes on the fallback path) becomes an empty list,
				// so no extra privileges are set.
				UserPrivileges dbPrivileges = SecurePrefs
						.getPref(UserPrivileges.class, "URAPPK");
				if (dbPrivileges != null)
				{
					if (dbPrivileges.privilegeList == null)
					{
						dbPrivileges.privilegeList = new ArrayList<>();
					}
					dbPrivileges.privilegeList = ListConverter.convertList(Privilege.class, dbPrivileges.privilegeList);
				}

				privileges = (dbPrivileges != null ? dbPrivileges.privilegeList : new ArrayList<>());
			}

			// A new Grants replaces the old one entirely, so flags and edges from a previous role
			// set do not carry over.
			grants = new Grants();
			// Roles are applied in list order. Each case calls setPrivilege with an explicit true
			// or false for the same twenty privileges, so for a user with several roles the
			// outcome for a privilege depends on how PrivilegeFlags.setPrivilege treats a later
			// false after an earlier true. Transition edges only ever get added here, so a
			// multi-role user collects the edges of all their roles. For example, SALE_AGENT plus
			// CASHIER gives CLOSED direct edges to LOCKED, CANCELED and VERIFIED.
			for (Role role: roles)
			{
				switch (role)
				{
				// Sets all twenty privileges to true.
				case SUPERUSER:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, true);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, true);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, true);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, true);

					// Self-loops for all seven listed statuses, so a move from a status to itself
					// has a direct edge for this role.
					grants.statusTransitions.addTransition(OPEN, OPEN);
					grants.statusTransitions.addTransition(LOCKED, LOCKED);
					grants.statusTransitions.addTransition(CLOSED, CLOSED);
					grants.statusTransitions.addTransition(VERIFIED, VERIFIED);
					grants.statusTransitions.addTransition(PAID, PAID);
					grants.statusTransitions.addTransition(CANCELED, CANCELED);
					grants.statusTransitions.addTransition(DELETED, DELETED);

					// A two-way chain of neighbours:
					// OPEN–LOCKED–CLOSED–VERIFIED–PAID–CANCELED–DELETED. Each status has direct
					// edges only to the statuses next to it; OPEN, for example, has a direct edge
					// to LOCKED but not to CLOSED.
					grants.statusTransitions.addTransition(OPEN, LOCKED);
					grants.statusTransitions.addTransition(LOCKED, OPEN);
					grants.statusTransitions.addTransition(LOCKED, CLOSED);
					grants.statusTransitions.addTransition(CLOSED, LOCKED);
					grants.statusTransitions.addTransition(CLOSED, VERIFIED);
					grants.statusTransitions.addTransition(VERIFIED, CLOSED);
					grants.statusTransitions.addTransition(VERIFIED, PAID);
					grants.statusTransitions.addTransition(PAID, VERIFIED);
					grants.statusTransitions.addTransition(PAID, CANCELED);
					grants.statusTransitions.addTransition(CANCELED, PAID);
					grants.statusTransitions.addTransition(CANCELED, DELETED);
					grants.statusTransitions.addTransition(DELETED, CANCELED);

					// The same fifteen extended edges go into the OPEN, CLOSED, VERIFIED and PAID
					// graphs. LOCKED, CANCELED and DELETED get none from this role.
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.DELIVERED);
					// UNDEFINED has no self-loop. Its only edges are the way in from PENDING and
					// the way out to PENDING, so it links to the rest of the chain only through
					// PENDING.
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.UNDEFINED, OrderExtendedStatus.PENDING);
					// Two-way chain PENDING–PROCESSING–READY–SENDING–DELIVERED, with each step and
					// its reverse added as separate edges.
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.UNDEFINED);

					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.UNDEFINED, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.UNDEFINED);

					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.UNDEFINED, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.UNDEFINED);

					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.UNDEFINED, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.UNDEFINED);
					break;

				// Sets all twenty privileges to false.
				case MANAGER:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);

					// Only self-loops, so this role adds no direct edge between two different
					// statuses.
					grants.statusTransitions.addTransition(OPEN, OPEN);
					grants.statusTransitions.addTransition(LOCKED, LOCKED);
					grants.statusTransitions.addTransition(CLOSED, CLOSED);
					grants.statusTransitions.addTransition(VERIFIED, VERIFIED);
					grants.statusTransitions.addTransition(PAID, PAID);
					grants.statusTransitions.addTransition(CANCELED, CANCELED);
					grants.statusTransitions.addTransition(DELETED, DELETED);

					// Extended self-loops for five values (UNDEFINED excluded) in the CLOSED,
					// VERIFIED and PAID graphs only; the OPEN graph gets nothing from this role.
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.DELIVERED);

					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.DELIVERED);

					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.DELIVERED);
					break;

				// Order-handling privileges (SHOW_ORDERS through CANCEL_ORDER_ITEM) are true;
				// profile, catalog, config, report and delete privileges are false.
				case SALE_AGENT:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, true);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);

					// Two-way edges OPEN–LOCKED, LOCKED–CLOSED, CLOSED–CANCELED and
					// CANCELED–DELETED, with no self-loops. CLOSED therefore connects to CANCELED
					// directly here, while SUPERUSER reaches CANCELED only from PAID or DELETED.
					grants.statusTransitions.addTransition(OPEN, LOCKED);
					grants.statusTransitions.addTransition(LOCKED, OPEN);
					grants.statusTransitions.addTransition(LOCKED, CLOSED);
					grants.statusTransitions.addTransition(CLOSED, LOCKED);
					grants.statusTransitions.addTransition(CLOSED, CANCELED);
					grants.statusTransitions.addTransition(CANCELED, CLOSED);
					grants.statusTransitions.addTransition(CANCELED, DELETED);
					grants.statusTransitions.addTransition(DELETED, CANCELED);

					// In the OPEN graph only: a PENDING self-loop and a one-way UNDEFINED→PENDING
					// edge, with no edge back to UNDEFINED.
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.UNDEFINED, OrderExtendedStatus.PENDING);
					break;

				// Same flags as SALE_AGENT except ADD_ORDER, which is false.
				case VERIFIER:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, true);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);

					// Two-way edges OPEN–CLOSED, CLOSED–VERIFIED and VERIFIED–CANCELED. OPEN
					// connects to CLOSED directly, without passing through LOCKED.
					grants.statusTransitions.addTransition(OPEN, CLOSED);
					grants.statusTransitions.addTransition(CLOSED, OPEN);
					grants.statusTransitions.addTransition(CLOSED, VERIFIED);
					grants.statusTransitions.addTransition(VERIFIED, CLOSED);
					grants.statusTransitions.addTransition(VERIFIED, CANCELED);
					grants.statusTransitions.addTransition(CANCELED, VERIFIED);

					// Same OPEN-graph edges as SALE_AGENT.
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.UNDEFINED, OrderExtendedStatus.PENDING);
					break;

				// Only SHOW_ORDERS and EDIT_ORDER are true.
				case PREPARER:
					// No status edges are added for this role, so it only contributes extended
					// edges.
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);

					// Two-way PENDING–PROCESSING–READY in the CLOSED, VERIFIED and PAID graphs,
					// with no self-loops.
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PENDING);

					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PENDING);

					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.READY);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.PROCESSING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.PROCESSING, OrderExtendedStatus.PENDING);
					break;

				// SHOW_ORDERS, EDIT_ORDER and EDIT_ORDER_DETAILS are true; all the others are
				// false.
				case CASHIER:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);

					// Two-way CLOSED–VERIFIED and VERIFIED–PAID. No extended edges for this role.
					grants.statusTransitions.addTransition(CLOSED, VERIFIED);
					grants.statusTransitions.addTransition(VERIFIED, PAID);
					grants.statusTransitions.addTransition(PAID, VERIFIED);
					grants.statusTransitions.addTransition(VERIFIED, CLOSED);
					break;

				// Like CASHIER's flags, plus EDIT_ORDER_ITEM_DETAILS.
				case DISPATCHER:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);

					// Two-way READY–SENDING–DELIVERED in the CLOSED, VERIFIED and PAID graphs. It
					// overlaps PREPARER's PENDING–READY chain only at READY.
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.CLOSED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.READY);

					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.VERIFIED).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.READY);

					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.READY, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.DELIVERED);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.DELIVERED, OrderExtendedStatus.SENDING);
					grants.extendedTransitions.get(OrderStatus.PAID).addTransition(OrderExtendedStatus.SENDING, OrderExtendedStatus.READY);
					break;

				// Only EDIT_CATALOG and EDIT_ORDER_LOCATION are true, and no transition edges are
				// added.
				case CATALOG_EDITOR:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);
					break;

				// SHOW_ORDERS, EDIT_ORDER, ADD_ORDER, ADD_ORDER_ITEM,
				// EDIT_ORDER_ITEM_TOTAL_AMOUNT, OPEN_ORDER_ITEM and CANCEL_ORDER_ITEM are true;
				// the rest are false.
				case GUEST:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, true);
					// The flat flag is written false first and the OPEN-status grant is written
					// right after it. The per-order case is then answered by hasOrderPrivilege,
					// which passes the order's status to PrivilegeFlags.
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, false);
					PrivilegeFlags
							.setOrderPrivilege(grants.privilegeFlags, OPEN, EDIT_ORDER_DETAILS);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, true);
					// Same pattern as EDIT_ORDER_DETAILS: false in general, then a
					// setOrderPrivilege call for orders in OPEN status.
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, false);
					PrivilegeFlags
							.setOrderPrivilege(grants.privilegeFlags, OPEN, EDIT_ORDER_ITEM_DETAILS);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, true);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, true);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);

					// Two-way OPEN–CLOSED and CLOSED–DELETED, so CLOSED connects to DELETED
					// directly without passing through CANCELED.
					grants.statusTransitions.addTransition(OPEN, CLOSED);
					grants.statusTransitions.addTransition(CLOSED, OPEN);
					grants.statusTransitions.addTransition(CLOSED, DELETED);
					grants.statusTransitions.addTransition(DELETED, CLOSED);

					// Same OPEN-graph edges as SALE_AGENT and VERIFIER.
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.PENDING, OrderExtendedStatus.PENDING);
					grants.extendedTransitions.get(OrderStatus.OPEN).addTransition(OrderExtendedStatus.UNDEFINED, OrderExtendedStatus.PENDING);
					break;

				// Every privilege false and no edges. A signed-in user with no stored roles gets
				// this role from the fallback above.
				case ANONYMOUS:
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_USER_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_BUSINESS_PROFILE, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_CATALOG, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ADVANCED_CONFIG, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, GENERATE_REPORTS, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, SHOW_ORDERS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, TRANSFER_ORDER, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, ADD_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_TOTAL_AMOUNT, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, EDIT_ORDER_ITEM_DETAILS, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, OPEN_ORDER_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, CANCEL_ORDER_ITEM, false);

					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_CATEGORY, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ITEM, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER_LOCATION, false);
					PrivilegeFlags.setPrivilege(grants.privilegeFlags, DELETE_ORDER, false);
					break;

				// Roles without a case add no flags or edges; only the extra privileges below can
				// grant them anything.
				default:
					break;
				}
			}

			// Runs after the role loop, so each listed privilege gets setPrivilege(..., true) as
			// the last write, after any false written by a role.
			for (Privilege privilege: privileges)
			{
				PrivilegeFlags.setPrivilege(grants.privilegeFlags, privilege, true);
			}

			// Must come after every addTransition call above; edges added after it would not be
			// part of the computed closure.
			grants.reset();
		}
	}

	/**
	 * Writes both entities under the same keys loadPermissions reads. Either list may be null;
	 * loadPermissions turns a null stored list into an empty one.
	 */
	private static void saveRoleData(List<Role> roleList, List<Privilege> privilegeList)
	{
		UserRoles userRoles = new UserRoles();
		userRoles.roleList = roleList;
		SecurePrefs.saveEntity("URPK", userRoles);

		UserPrivileges userPrivileges = new UserPrivileges();
		userPrivileges.privilegeList = privilegeList;
		SecurePrefs.saveEntity("URAPPK", userPrivileges);
	}

	/**
	 * The new lists are stored first and both caches are cleared, so the following loadPermissions
	 * reads them back from SecurePrefs, converts them and builds a new Grants. An empty roleList
	 * is replaced by the default role during that load.
	 */
	public static synchronized void setRoles(List<Role> roleList, List<Privilege> privilegeList)
	{
		saveRoleData(roleList, privilegeList);

		roles = null;
		privileges = null;

		loadPermissions();
	}

	/**
	 * Joins the localized title of each cached role, in list order.
	 */
	public static synchronized String getRoleNames()
	{
		loadPermissions();
		String roleDesc = "";
		for (Role role: roles)
		{
			// Each title is followed by " & ", for example titles A and B give "A & B & ".
			roleDesc += AppInitializer.getApplication().getString(role.getTitleResId()) + " & ";
		}
		// Cuts the trailing " & " (three characters), turning "A & B & " into "A & B". This relies
		// on roles being non-empty, which the fallback in loadPermissions ensures whenever it
		// fills the list.
		roleDesc = roleDesc.substring(0, roleDesc.length() - 3);

		return roleDesc;
	}

	/*
	 * Permission management methods
	 */
	public static boolean hasPrivilege(Privilege privilege)
	{
		// Unlike setRoles, this method is not synchronized. The cache is built once here, under
		// loadPermissions's own lock, and the flag lookup that follows uses whatever grants holds
		// at that moment.
		loadPermissions();
		return PrivilegeFlags.hasPrivilege(grants.privilegeFlags, privilege);
	}

	/**
	 * Checks a privilege in the context of one order, passing PrivilegeFlags both the main status
	 * and the extended status.
	 */
	public static boolean hasOrderPrivilege(Order order, Privilege privilege)
	{
		loadPermissions();
		// A null order short-circuits to false without touching PrivilegeFlags. The main status is
		// decoded from the order's stored status code with OrderStatus.fromCodeValue.
		return (order != null && PrivilegeFlags
				.hasOrderPrivilege(grants.privilegeFlags, OrderStatus.fromCodeValue(order.status),
						OrderManager.getExtendedStatusOf(order), privilege));
	}

	/**
	 * Same check as hasOrderPrivilege, but done through the order that owns the item.
	 */
	public static boolean hasOrderItemPrivilege(OrderItem orderItem, Privilege privilege)
	{
		loadPermissions();
		// False when either the item or its order is null; the order's fields are read only after
		// both checks pass.
		return (orderItem != null && orderItem.getOrder() != null && PrivilegeFlags
				.hasOrderPrivilege(grants.privilegeFlags, OrderStatus.fromCodeValue(orderItem.getOrder().status),
						OrderManager.getExtendedStatusOf(orderItem.getOrder()), privilege));
	}

	/**
	 * Checks a move between two main order statuses against the status graph that every role fed
	 * and reset finished.
	 */
	public static boolean canTransitionStatus(OrderStatus source, OrderStatus destination)
	{
		loadPermissions();
		// Gets the whole Grants object rather than just its flags, because the answer comes from
		// statusTransitions.
		return PrivilegeFlags.canTransition(grants, source, destination);
	}

	/**
	 * The source is not a parameter: it is the current extended status of the item's order, and
	 * the graph used is the one for that order's main status.
	 */
	public static boolean canTransitionExtendedStatus(OrderItem orderItem,
			OrderExtendedStatus destination)
	{
		loadPermissions();
		// False for a null item or a null owning order. Otherwise the order's main status picks
		// the graph in extendedTransitions, and its current extended status is the start of the
		// move to destination.
		return (orderItem != null && orderItem.getOrder() != null && PrivilegeFlags
				.canExtendedTransition(grants, OrderStatus.fromCodeValue(orderItem.getOrder().status),
						OrderManager.getExtendedStatusOf(orderItem.getOrder()), destination));
	}

	/**
	 * Because loadPermissions replaces an empty list with SUPERUSER or ANONYMOUS, a user with no
	 * stored roles normally matches through contains, so hasRole(ANONYMOUS) is true for a
	 * signed-in user with nothing stored.
	 */
	public static synchronized boolean hasRole(Role role)
	{
		// With no roles stored, only the anonymous role matches
		loadPermissions();
		// The size check runs on the list loadPermissions leaves in place, so the contains branch
		// is the one normally taken.
		return (roles.size() > 0) ? roles.contains(role) : (role == Role.ANONYMOUS);
	}
}
