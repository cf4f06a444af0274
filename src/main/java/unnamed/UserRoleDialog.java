/*
 * Lets the user choose a role, plus sub-roles and delete privileges for managers, in a dialog; the
 * choice is applied through AccessControl and the calling activity is restarted.
 * showRoleDialogIfAllowed may put a password prompt in front of the dialog. showRoleDialog
 * inflates the layout and binds its views into a UserRoleViews holder. It then wires listeners
 * that show or hide the dependent sections and fills the controls from the current roles and
 * privileges. Finally it reads the controls back when OK is pressed. The order matters: listeners
 * are attached before the controls are filled, and privileges are filled after roles.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class UserRoleDialog {

    /**
     * Holds the dialog's views so the anonymous listeners can reach all of them through one final
     * reference. The deeper-indented fields belong to the manager option, and the four delete
     * checks are the privileges.
     */
    static final class UserRoleViews {
        public RadioButton superuserRole;
        public RadioButton managerRole;
            public View        managerLayout;
            public CheckBox    catalogEditorCheck;
            public CheckBox    saleAgentCheck;
            public CheckBox    verifierCheck;
            public CheckBox    preparerCheck;
            public CheckBox    cashierCheck;
            public CheckBox    dispatcherCheck;
            public TextView    additionalPrivilegesLabel;
            public View        additionalPrivilegesLayout;
            public CheckBox    deleteCategoryCheck;
            public CheckBox    deleteItemCheck;
            public CheckBox    deleteOrderLocationCheck;
            public CheckBox    deleteOrderCheck;
        public RadioButton guestRole;
        public RadioButton anonymousRole;
    }

    /**
     * Show user role dialog.  When connected and not a superuser, a password
     * is required first.
     */
    public static void showRoleDialogIfAllowed(final Activity activity) {
        // The password is asked only when connected and not already superuser. The dialog then
        // opens from the password callback, so it appears only if that callback runs. Disconnected
        // or superuser users see the dialog directly.
        if (!SignInManager.isDisconnected() && !AccessControl.hasRole(UserRoles.Role.SUPERUSER)) {
            AccountActions.showPasswordDialog(activity, new Callable() {
                @Override
                public Object call() throws Exception {
                    UserRoleDialog.showRoleDialog(activity);
                    return null;
                }
            });
        } else
            UserRoleDialog.showRoleDialog(activity);
    }

    /**
     * Show role dialog.
     *
     * @param activity Activity to use as parent context.
     */
    static void showRoleDialog(final Activity activity) {
        // Inflates through a themed wrapper of the activity so the dialog views take the app
        // theme. The plain activity is kept for the restart after OK.
        final Context context = Navigator.wrapContextWithTheme(activity);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View content = inflater.inflate(R.layout.user_role_selection, null);
        
        // Views
        final UserRoleViews views = new UserRoleViews();
        // findViewById returns null for an id missing from user_role_selection, and everything
        // below uses all seventeen views without checking.
        views.superuserRole         = (RadioButton)    content.findViewById(R.id.opt_superuser_role);
        views.managerRole           = (RadioButton)    content.findViewById(R.id.opt_manager_role);
        views.managerLayout         =                  content.findViewById(R.id.lyt_manager_role);
        views.catalogEditorCheck    = (CheckBox)       content.findViewById(R.id.chk_catalog_editor_role);
        views.saleAgentCheck        = (CheckBox)       content.findViewById(R.id.chk_sale_agent_role);
        views.verifierCheck         = (CheckBox)       content.findViewById(R.id.chk_verifier_role);
        views.preparerCheck         = (CheckBox)       content.findViewById(R.id.chk_preparer_role);
        views.cashierCheck          = (CheckBox)       content.findViewById(R.id.chk_cashier_role);
        views.dispatcherCheck       = (CheckBox)       content.findViewById(R.id.chk_dispatcher_role);
        views.additionalPrivilegesLabel           = (TextView)    content.findViewById(R.id.lbl_additional_privileges);
        views.additionalPrivilegesLayout          =               content.findViewById(R.id.lyt_additional_privileges);
        views.deleteCategoryCheck                 = (CheckBox)    content.findViewById(R.id.chk_delete_category_privilege);
        views.deleteItemCheck                     = (CheckBox)    content.findViewById(R.id.chk_delete_item_privilege);
        views.deleteOrderLocationCheck            = (CheckBox)    content.findViewById(R.id.chk_delete_order_location_privilege);
        views.deleteOrderCheck                    = (CheckBox)    content.findViewById(R.id.chk_delete_order_privilege);
        views.guestRole             = (RadioButton)    content.findViewById(R.id.opt_guest_role);
        views.anonymousRole         = (RadioButton)    content.findViewById(R.id.opt_anonymous_role);
        
        // Initialize State
        views.managerLayout         .setVisibility(View.GONE);
        // Everything that depends on manager starts hidden. CompoundButton listeners fire only
        // when the checked state really changes, so for a non-manager the populate step never
        // triggers the manager listener, and this initial state is what the user sees.
        views.additionalPrivilegesLabel          .setVisibility(View.GONE);
        views.additionalPrivilegesLayout         .setVisibility(View.GONE);
        views.deleteCategoryCheck                .setVisibility(View.GONE);
        views.deleteItemCheck                    .setVisibility(View.GONE);
        views.deleteOrderLocationCheck           .setVisibility(View.GONE);
        views.deleteOrderCheck                   .setVisibility(View.GONE);
        
        // UI compat
        AppBootstrap.getAppVersion();
        // Manager and guest options are hidden when the app version does not support them. Their
        // checked state is still filled below, and OK reads it back with isChecked regardless of
        // visibility.
        if (!AppVersionChecks.supportsManagerRole()) {
            views.managerRole.setVisibility(View.GONE);
        }
        AppBootstrap.getAppVersion();
        if (!AppVersionChecks.supportsGuestRole()) {
            views.guestRole.setVisibility(View.GONE);
        }
        
        // Events
        views.managerRole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking manager clears all six sub-roles and hides the privilege section, so
                // checking manager again starts with no sub-roles. Checking manager clears the
                // four delete privileges, and the sub-role listener reveals them again as
                // sub-roles are checked.
                views.managerLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (!isChecked) {
                    views.catalogEditorCheck.setChecked(false);
                    views.saleAgentCheck.setChecked(false);
                    views.verifierCheck.setChecked(false);
                    views.preparerCheck.setChecked(false);
                    views.cashierCheck.setChecked(false);
                    views.dispatcherCheck.setChecked(false);
                    views.additionalPrivilegesLabel.setVisibility(View.GONE);
                    views.additionalPrivilegesLayout.setVisibility(View.GONE);
                } else {
                    // Clear previously checked privileges
                    views.deleteCategoryCheck.setChecked(false);
                    views.deleteItemCheck.setChecked(false);
                    views.deleteOrderLocationCheck.setChecked(false);
                    views.deleteOrderCheck.setChecked(false);
                }
            }
        });
        // Shared by all six sub-role checks. It recomputes privilege visibility from their current
        // states, not only from the box that changed.
        CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean hasAdditionalPrivileges = views.catalogEditorCheck.isChecked() ||
                                                               views.saleAgentCheck.isChecked() ||
                                                               views.verifierCheck.isChecked() ||
                                                               views.preparerCheck.isChecked() ||
                                                               views.cashierCheck.isChecked()  ||
                                                               views.dispatcherCheck.isChecked();
                
                views.additionalPrivilegesLabel
                     .setVisibility(hasAdditionalPrivileges ? View.VISIBLE : View.GONE);
                views.additionalPrivilegesLayout
                     .setVisibility(hasAdditionalPrivileges ? View.VISIBLE : View.GONE);

                // Category, item and order-location deletion are offered only to catalog editors,
                // while order deletion is offered to any of the other five sub-roles. For example,
                // checking only cashier shows the section with just the delete-order check.
                boolean canDeleteCategories = views.catalogEditorCheck.isChecked();
                views.deleteCategoryCheck.setVisibility(canDeleteCategories ? View.VISIBLE : View.GONE);

                boolean canDeleteItems = views.catalogEditorCheck.isChecked();
                views.deleteItemCheck.setVisibility(canDeleteItems ? View.VISIBLE : View.GONE);

                boolean canDeleteOrderLocations = views.catalogEditorCheck.isChecked();
                views.deleteOrderLocationCheck.setVisibility(canDeleteOrderLocations ? View.VISIBLE : View.GONE);

                boolean canDeleteOrders = (views.saleAgentCheck.isChecked() ||
                                           views.verifierCheck.isChecked()  ||
                                           views.preparerCheck.isChecked()  ||
                                           views.cashierCheck.isChecked()   ||
                                           views.dispatcherCheck.isChecked());
                views.deleteOrderCheck.setVisibility(canDeleteOrders ? View.VISIBLE : View.GONE);
            }
        };
        // Attached before the populate step, so filling the sub-roles from AccessControl already
        // sets the privilege views' visibility to match the stored roles.
        views.catalogEditorCheck.setOnCheckedChangeListener(l);
        views.saleAgentCheck.setOnCheckedChangeListener(l);
        views.verifierCheck.setOnCheckedChangeListener(l);
        views.preparerCheck.setOnCheckedChangeListener(l);
        views.cashierCheck.setOnCheckedChangeListener(l);
        views.dispatcherCheck.setOnCheckedChangeListener(l);
        
        // Populate
        views.superuserRole    .setChecked(AccessControl.hasRole(UserRoles.Role.SUPERUSER));
        // Checking manager here fires its listener, which shows the manager layout and clears the
        // four delete checks. That is why the privilege checks are filled only after every role.
        views.managerRole      .setChecked(AccessControl.hasRole(UserRoles.Role.MANAGER));
        views.catalogEditorCheck.setChecked(AccessControl.hasRole(UserRoles.Role.CATALOG_EDITOR));
        views.saleAgentCheck   .setChecked(AccessControl.hasRole(UserRoles.Role.SALE_AGENT));
        views.verifierCheck    .setChecked(AccessControl.hasRole(UserRoles.Role.VERIFIER));
        views.preparerCheck    .setChecked(AccessControl.hasRole(UserRoles.Role.PREPARER));
        views.cashierCheck     .setChecked(AccessControl.hasRole(UserRoles.Role.CASHIER));
        views.dispatcherCheck  .setChecked(AccessControl.hasRole(UserRoles.Role.DISPATCHER));
        views.guestRole        .setChecked(AccessControl.hasRole(UserRoles.Role.GUEST));
        views.anonymousRole    .setChecked(AccessControl.hasRole(UserRoles.Role.ANONYMOUS));
        
        // Stored privileges are applied even to checks that stay hidden, but OK grants only the
        // ones that are shown.
        views.deleteCategoryCheck     .setChecked(AccessControl.hasPrivilege(UserPrivileges.Privilege.DELETE_CATEGORY));
        views.deleteItemCheck         .setChecked(AccessControl.hasPrivilege(UserPrivileges.Privilege.DELETE_ITEM));
        views.deleteOrderLocationCheck.setChecked(AccessControl.hasPrivilege(UserPrivileges.Privilege.DELETE_ORDER_LOCATION));
        views.deleteOrderCheck        .setChecked(AccessControl.hasPrivilege(UserPrivileges.Privilege.DELETE_ORDER));
        
        AlertDialog.Builder  builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.user_role);
        builder.setView(content);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both lists are built from the controls alone, and nothing from the current roles
                // is carried over into them.
                List<UserRoles.Role>             roles = new ArrayList<UserRoles.Role>();
                List<UserPrivileges.Privilege>   privs = new ArrayList<UserPrivileges.Privilege>();
                if (views.superuserRole.isChecked())         roles.add(UserRoles.Role.SUPERUSER);
                // Sub-roles and privileges are gathered only inside the manager branch, so they
                // are never sent with superuser, guest or anonymous alone.
                if (views.managerRole.isChecked()          ) {                            roles.add(UserRoles.Role.MANAGER);
                    if (views.catalogEditorCheck.isChecked())                            roles.add(UserRoles.Role.CATALOG_EDITOR);
                    if (views.saleAgentCheck    .isChecked())                            roles.add(UserRoles.Role.SALE_AGENT);
                    if (views.verifierCheck     .isChecked())                            roles.add(UserRoles.Role.VERIFIER);
                    if (views.preparerCheck     .isChecked())                            roles.add(UserRoles.Role.PREPARER);
                    if (views.cashierCheck      .isChecked())                            roles.add(UserRoles.Role.CASHIER);
                    if (views.dispatcherCheck   .isChecked())                            roles.add(UserRoles.Role.DISPATCHER);

                    // isShown is true only when the view and all its ancestors are visible. A
                    // checked but hidden privilege is therefore not granted; for example, delete
                    // order is dropped after every order sub-role was unchecked.
                    if (views.additionalPrivilegesLayout.isShown() &&
                        views.deleteCategoryCheck       .isShown() &&
                        views.deleteCategoryCheck       .isChecked()
                    ) privs.add(UserPrivileges.Privilege.DELETE_CATEGORY);
                    if (views.additionalPrivilegesLayout.isShown() &&
                        views.deleteItemCheck       .isShown() &&
                        views.deleteItemCheck       .isChecked()
                    ) privs.add(UserPrivileges.Privilege.DELETE_ITEM);
                    if (views.additionalPrivilegesLayout.isShown() &&
                        views.deleteOrderLocationCheck       .isShown() &&
                        views.deleteOrderLocationCheck       .isChecked()
                    ) privs.add(UserPrivileges.Privilege.DELETE_ORDER_LOCATION);
                    if (views.additionalPrivilegesLayout.isShown() &&
                        views.deleteOrderCheck       .isShown() &&
                        views.deleteOrderCheck       .isChecked()
                    ) privs.add(UserPrivileges.Privilege.DELETE_ORDER);
                }
                // Guest and anonymous are read outside the manager branch, like superuser.
                if (views.guestRole.isChecked()          ) roles   .add(UserRoles.Role.GUEST);
                if (views.anonymousRole        .isChecked()) roles   .add(UserRoles.Role.ANONYMOUS);
                AccessControl.setRoles(roles, privs);
                
                // Switching to guest or anonymous role: clear notifications
                if (AccessControl.hasRole(UserRoles.Role.GUEST) ||
                    AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
                    NotificationHelper.cancelAllNotifications();
                }
                
                // The activity passed in is restarted, not the themed context, and only afterwards
                // is the dialog dismissed.
                UiUtil.restartActivity(activity);
                
                dialog.dismiss();
            }
        });
        // Cancel only dismisses; no role or privilege is changed.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // A new dialog is built on every call and nothing is kept between calls, so each opening
        // starts from the current AccessControl state.
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
}
