/*
 * Gathers the app's static UI helpers: message, confirm, error and web dialogs; spinner filling
 * and selection; progress dialogs and background tasks; price and modifier rows; theme and window
 * setup; and intents that open screens, maps, the dialer or a share chooser. Many dialog methods
 * build on createDialogBuilder, which wraps the caller's context first with the app theme and then
 * with a dialog theme before inflating the message layout. Callers pass Callable actions that run
 * when a button is pressed, and exceptions from those actions are logged or shown rather than
 * rethrown. ProgressCallableTask and SyncedTask run an action off the main thread, show a delayed
 * progress dialog and report the result through showError or a toast. The chosen theme depends on
 * the low-light setting and the user's role.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.commonui.activity.AccountRegistrationActivity;
import com.ixlara.ecat.commonui.activity.AccountSignActivity;
import com.ixlara.ecat.commonui.activity.BucketedCatalogBrowserActivity;
import com.ixlara.ecat.commonui.activity.BusinessInfoFragmentActivity;
import com.ixlara.ecat.commonui.activity.FeedbackActivity;
import com.ixlara.ecat.commonui.fragment.CatalogBrowserForCustomerFragmentActivity;
import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.commonui.fragment.MapFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseBusiness;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.Tax;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKey;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISynchronizable;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import android.provider.Settings;
import android.widget.ListView;

/**
 * Holds only static members. Unqualified helpers such as clearBackgroundCallbacks,
 * setClickableSpans, openUrl, vibrate2 and scrollToSelectedItem resolve through UiUtil.
 */
public class DialogHelper extends UiUtil {
	/**
	 * Package-private so the button listener classes in this package log under the same tag.
	 */
	static final String logTag = DialogHelper.class.getSimpleName();

	/**
	 * Passes its arguments unchanged to attachEntityClickListener.
	 */
	public static <T extends IEntityWithKey> void bindEntityClick(final AppCompatActivity activity, View view, Class<T> cls) {
		attachEntityClickListener(activity, view, cls);
	}

    /**
     * Tags the view with a new instance of the entity class and opens the tagged entity when the view is clicked.
     */
	public static <T extends IEntityWithKey> void attachEntityClickListener(final AppCompatActivity activity, View view, Class<T> cls) {
        // The tag starts as a fresh instance of cls made by JsonHelper. The click opens whatever
        // the view is tagged with at that moment, so code that later calls setTag decides which
        // entity opens. A null view gets neither a tag nor a listener.
        T entity = JsonHelper.newInstanceOf(cls);
        //no extra action after opening the entity
        final Callable<Integer> b = null;
        if (view != null) {
            view.setTag(entity);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag is read at click time. A tag that is not a BaseEntity fails at the
                    // cast on the next line with a ClassCastException.
                    T t = (T) v.getTag();

                    AppContext.getCallbacks().getEntityOpener().openEntity(activity, (BaseEntity)t);
					if (b != null) {
						try {
							b.call();
						} catch (Exception e) {
							Logger.logError(logTag, e);
						}
					}
				}
            });
        }
	}
	
	/**
	 * An entity with a non-negative id that is not in the list falls back to position 1, which is
	 * the first real entry after the not-assigned one.
	 */
	public static <T extends IEntityWithKey> void selectEntity(Spinner spn, T entity) {
        // A null entity becomes key -1, so no search runs and position 0 is chosen when it exists.
        // In spinners filled by fillEntitySpinner, that is the not-assigned entry, also chosen for
        // that entry itself (id -1).
        selectKeyOrPosition(spn, entity == null ? -1 : entity.getId(), entity == null || entity.getId() < 0 ? 0 : 1);
	}
	
	/**
	 * Selects the first item whose id equals key, and a negative key skips the search. With no
	 * match it selects def when def is within range, otherwise position 0, and an empty spinner is
	 * left unchanged. Example: with 5 items, an absent key 42 and def 7, the check 7 <= 4 fails,
	 * so position 0 is chosen.
	 */
	public static void selectKeyOrPosition(Spinner spn, int key, int def) {
		int count = spn.getCount();
        boolean done = false;
        if (key >= 0) {
            for (int i = 0; i < count; i++) {
                // Every adapter item must implement IEntityWithKey, or this cast throws. This
                // holds for spinners filled by fillEntitySpinner, but not always for those filled
                // by fillSpinner.
                IEntityWithKey actual = (IEntityWithKey) spn.getItemAtPosition(i);
				
                if (actual.getId() == key) {
                    spn.setSelection(i);
                    done = true;
                    break;
                }
            }
        }

        if (!done) {
            if (def <= count - 1) {
                spn.setSelection(def);
            } else {
                if (count > 0) {
                    spn.setSelection(0);
                }
            }
        }
	}
	
	/**
	 * Loads the active entities of cls that match param, puts a not-assigned entry at position 0
	 * and sets res as the spinner prompt. The list returned by queryActiveByFilter must accept
	 * add, because the entry is inserted into it directly.
	 */
	public static <T extends BaseEntity & IEntityWithName> void fillEntitySpinner(Spinner view, Class<T> cls, int res, QueryParam param) {
        Context context = view.getContext();

        //entities
        List<T> entities = EntityRepository.queryActiveByFilter(cls, param);
		
		//not_assigned option
		T notAssignedItem = JsonHelper.newInstanceOf(cls);
        // The id must stay negative. selectKeyOrPosition skips its search for negative keys, so
        // this entry is reached only through the default position 0.
        notAssignedItem.id = -1;
		notAssignedItem.setName(context.getString(R.string.not_assigned));
		entities.add(0, notAssignedItem);
		
		//view
        PaddedDropDownAdapter adp = new PaddedDropDownAdapter(context, entities);

        view.setAdapter(adp);
        view.setPrompt(view.getContext().getString(res));
    }
	
	/**
	 * Shows items as given. selectKeyOrPosition works on this spinner only if every item
	 * implements IEntityWithKey.
	 */
	public static void fillSpinner(Spinner view, int res, Object[] items) {
		PaddedDropDownAdapter adp = new PaddedDropDownAdapter(view.getContext(), items);
		view.setAdapter(adp);
		view.setPrompt(view.getContext().getString(res));
	}
	
	/**
	 * Shows nothing when context or error is null. A KnownException with LICENSE_EXPIRED goes to
	 * showNewLicensePrompt under the error title. An AUTHENTICATION_ERROR shows the error and,
	 * after Accept, logs out if SignInManager reports disconnected. Every other error goes to
	 * showErrorWithAction with no action.
	 */
	public static void showError(Context context, Throwable error) {
		if (context != null && error != null) {
			if (error instanceof MessageDTO.KnownException && ((MessageDTO.KnownException)error).errorCode == MessageDTO.ErrorCodeEnum.LICENSE_EXPIRED) {
				DialogHelper.showNewLicensePrompt(context, error.getMessage(), context.getString(R.string.error), null);
			} else if (error instanceof MessageDTO.KnownException && ((MessageDTO.KnownException)error).errorCode == MessageDTO.ErrorCodeEnum.AUTHENTICATION_ERROR) {
				DialogHelper.showErrorWithAction(context, error, new Callable() {
					public Object call() throws Exception {
						if (SignInManager.isDisconnected()) {
							// Logging out needs context to be an Activity. With another Context
							// the cast throws inside this callable, and PositiveCallableListener
							// catches and logs the exception.
							AccountActions.logout((Activity) context);
						}
						return null;
					}
				});						
			} else {
				DialogHelper.showErrorWithAction(context, error, null);
			}
		}
	}
	
	//EXCEPTIONS, ERRORS
	public static void showErrorWithAction(Context context, Throwable error, Callable<Integer> actionOnAccept) {
		if (context != null && error != null) {
			String title = "";
			String msg = "";
			//tipos de excepciones
			if (error instanceof SyncException) {
				title = context.getString(R.string.validation_error);
				msg = error.getMessage();
			} else {
				title = context.getString(R.string.error);
				if (AppContext.getAppCore().isDebugMode()) {
                    // Example: new IllegalStateException("x") shows
                    // "java.lang.IllegalStateException: x", then a blank line, then the full stack
                    // trace text.
                    msg = error.toString() + "\n\n" + Log.getStackTraceString(error);
				} else {
					msg = error.getMessage();
				}
			}

			if (context instanceof FragmentActivity && actionOnAccept == null) {
				ErrorDialogFragment.showError((FragmentActivity)context, title, msg);
			} else {
				showTypedMessage(context, title, msg, MessageType.ERROR, context.getString(R.string.accept), actionOnAccept);
			}
		}
	}
	
	/**
	 * The title is null, so showTypedMessageWithActions uses the warning title. The Accept button
	 * appears only when actionOnAccept is non-null; with a null action the dialog has no buttons.
	 */
	public static void showMessageWithAction(Context context, String message, Callable<Integer> actionOnAccept) {
		showTypedMessage(context, null, message, MessageType.WARNING, context.getString(R.string.accept), actionOnAccept);
	}
	
	/**
	 * A FragmentActivity gets ItemDetailDialog. Any other context gets an info AlertDialog whose
	 * Accept button only closes it.
	 */
	public static void showInfo(Context context, String title, String message) {
		if (context instanceof FragmentActivity) {
			ItemDetailDialog.showMessageDialog((FragmentActivity)context, title, message);
		} else {
			showInfoWithAction(context, title, message, null);
		}
	}
	
	public static void showInfoWithAction(Context context, String title, String message, Callable<Integer> actionOnAccept) {
		showTypedDialog(context, title, message, R.attr.mdIcActionInfo, actionOnAccept);
	}
	
	/**
	 * Unlike showTypedMessageWithActions, this always adds an Accept button. The button dismisses
	 * the dialog before running the action and logs any exception the action throws. A
	 * FragmentActivity with no action gets ItemDetailDialog instead, which receives only the title
	 * and message, not the icon.
	 */
	public static void showTypedDialog(final Context context, String title, String message, int icon, final Callable<Integer> actionOnAccept) {
		if (context instanceof FragmentActivity && actionOnAccept == null) {
			ItemDetailDialog.showMessageDialog((FragmentActivity)context, title, message);
		} else {
			AlertDialog.Builder dialogBuilder = createDialogBuilder(context, title, message, icon);
			
			dialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					if (actionOnAccept != null) {
						try {
							actionOnAccept.call();
						} catch (Exception e) {
							Logger.logError(logTag, e);
						}
					}
				}
			});
					
			// Any exception from create or show is logged as a warning and no dialog appears.
			try {
				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();				
			} catch (Exception e) {
				Logger.logWarn(logTag, e);
			}
		}
	}

	/**
	 * Both string ids are resolved through the unthemed context before building. A null iconAttr
	 * leaves the dialog without an icon.
	 */
	public static AlertDialog.Builder createDialogBuilderFromRes(Context context, int titleRes, int messageRes, Integer iconAttr) {
		return createDialogBuilder(context, context.getString(titleRes), context.getString(messageRes), iconAttr);
	}

	/**
	 * A null title or icon leaves that part unset. The message goes into the inflated legacy
	 * layout, not setMessage, so that layout must contain R.id.message.
	 */
	public static AlertDialog.Builder createDialogBuilder(Context context, String title, String message, Integer iconAttr) {
		// Icon attributes and the inflated layout resolve against this doubly wrapped context, so
		// they follow the app theme and then the dialog theme.
		Context themedContext = wrapContextWithTheme(context);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(themedContext);
		if (title != null) {
			dialogBuilder.setTitle(title);
		}
		if (iconAttr != null) {
			// iconAttr names a theme attribute, not a drawable id. ThemeUtils resolves it against
			// the themed context to get the actual drawable.
			dialogBuilder.setIcon(ThemeUtils.getThemeDrawable(themedContext, iconAttr.intValue(), true));
		}

		View contentView = LayoutInflater.from(themedContext).inflate(R.layout.content_dialog_legacy, null);
		((TextView) contentView.findViewById(R.id.message)).setText(message);
		dialogBuilder.setView(contentView);
		return dialogBuilder;
	}
	
	//MENUS, BUSINESSES, PRODUCTS
	public static void confirmDeleteEntities(final Context context, List<? extends BaseEntity> entities, final boolean onlySelected, final CatalogBrowserFragmentActivity.EntitiesListener entitiesListener) {
		//check license
		boolean validLicense = true;
		
		Class aClass = entities.get(0).getClass();
		
		// Each branch applies when aClass is the named class or one of its supertypes, and that
		// license is missing. Any branch that applies turns validLicense false.
		if (aClass.isAssignableFrom(Menu.class) && !LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_EDIT)) {
			validLicense = false;
		} else if (aClass.isAssignableFrom(Business.class) && !LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_EDIT)) {
			validLicense = false;
		} else if (aClass.isAssignableFrom(Product.class) && !LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_EDIT)) {
			validLicense = false;
		} else if (aClass.isAssignableFrom(Folder.class) && !LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_EDIT)) {
			validLicense = false;
		} else if (aClass.isAssignableFrom(Table.class) && !LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_EDIT)) {
			validLicense = false;
		}
		
		if (!validLicense) {
			showWarning(context, context.getString(R.string.no_license_to_realize_this_action));
		} else {
			//check selection and composition
			final List<BaseEntity> toDeleteEntities = new ArrayList<BaseEntity>();
			boolean containsMenu = false;
			boolean containsBusiness = false;
			boolean containsProduct = false;
			boolean containsFolder = false;
			boolean containsTable = false;
	
			// With onlySelected false every entity is collected; otherwise only entities with
			// isSelected set. Entities of any kind other than the five checked here are skipped.
			for (BaseEntity t : entities) {
				if (t.isSelected || !onlySelected) {
					if (t instanceof Product) {
						toDeleteEntities.add(t);
						containsProduct = true;
					} else if (t instanceof Folder) {
						toDeleteEntities.add(t);
						containsFolder = true;
					} else if (t instanceof Table) {
						toDeleteEntities.add(t);
						containsTable = true;
					} else if (t instanceof Menu) {
						toDeleteEntities.add(t);
						
						// A Menu whose guid equals the fixed constant guid or the signed-in user's
						// guid ends the whole call with an error, as does the menu MenuManager
						// reports as current. No confirmation is shown and the listener is not
						// called. Businesses go through the same two checks against
						// BusinessManager.
						if (t.guid.equals("00000000-0000-0000-0000-000000000000") || t.guid.equals(SignInManager.getInstance().getUser().guid)) {
	    					showError(context, new Throwable(context.getString(R.string.default_catalog_cannot_be_deleted)));
	    					return;
	    				}
	    				
	    				if (MenuManager.getCurrentMenu() != null && MenuManager.getCurrentMenu().guid.equals(t.guid)) {
	    					showError(context, new Throwable(context.getString(R.string.current_catalog_cannot_be_deleted)));
	    					return;
	    				}
	    				
	    				containsMenu = true;
					} else if (t instanceof Business) {
						toDeleteEntities.add(t);
						
						if (t.guid.equals("00000000-0000-0000-0000-000000000000") || t.guid.equals(SignInManager.getInstance().getUser().guid)) {
	    					showError(context, new Throwable(context.getString(R.string.default_business_cannot_be_deleted)));
	    					return;
	    				}
	    				
	    				if (BusinessManager.getCurrentBusiness() != null && BusinessManager.getCurrentBusiness().guid.equals(t.guid)) {
	    					showError(context, new Throwable(context.getString(R.string.current_business_cannot_be_deleted)));
	    					return;
	    				}
	    				
	    				containsBusiness = true;
					}
				}
			}
			
			//validar roles
			boolean validRole = true;
			
			// A single kind without its privilege blocks the whole deletion with one generic
			// message. Menus and businesses both need EDIT_ADVANCED_CONFIG.
			if (containsProduct && !AccessControl.hasPrivilege(UserPrivileges.Privilege.DELETE_ITEM)) {
				validRole = false;
			} else if (containsFolder && !AccessControl.hasPrivilege(UserPrivileges.Privilege.DELETE_CATEGORY)) {
				validRole = false;
			} else if (containsTable && !AccessControl.hasPrivilege(UserPrivileges.Privilege.DELETE_ORDER_LOCATION)) {
				validRole = false;
			} else if (containsMenu && !AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_ADVANCED_CONFIG)) {
				validRole = false;
			} else if (containsBusiness && !AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_ADVANCED_CONFIG)) {
				validRole = false;
			}
			
			if (!validRole) {
				showError(context, new Throwable(context.getString(R.string.error_current_user_role_without_enough_privileges)));
			} else {
    			//construir mensaje
    			String deleteMessage = "";					
				// Message priority runs folders, then menus, then businesses, then the single-item
				// text, then the generic text. Example: a one-element list holding a product named
				// Tea fills delete_item_message with 'Tea' in single quotes. That case needs the
				// entity to implement IEntityWithName.
				if (containsFolder) {
					deleteMessage = context.getString(R.string.delete_selected_including_folders_message);
				} else if (containsMenu) {
					deleteMessage = context.getString(R.string.delete_selected_including_menus_message);
				} else if (containsBusiness) {
					deleteMessage = context.getString(R.string.delete_selected_including_business_message);
				} else if (entities.size() == 1) {
					deleteMessage = String.format(context.getString(R.string.delete_item_message), "'" + ((IEntityWithName)entities.get(0)).getName() + "'");
				} else {
					deleteMessage = context.getString(R.string.delete_selected_message);
				}
					
				AlertDialog.Builder builder = createDialogBuilder(context, context.getString(R.string.delete_selected_title), deleteMessage, R.attr.mdIcActionWarning);
    	        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Yes hands over only the collected entities. With a null listener, Yes
						// just closes the dialog.
						if (entitiesListener != null) {
			        		entitiesListener.onEntitiesChanged(toDeleteEntities);
			        	}
					}
				});
						
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int id) {
    	    			//do nothing
    	    		}
    	    	});	    	        
					
				try {
					AlertDialog alertDialog = builder.create();
					alertDialog.show();				
				} catch (Exception e) {
					Logger.logWarn(logTag, e);
				}
			}		
		}        
	}
	
	//DIALOGS
	public static void showTypedMessageWithActions(Context context, String title, String message, int messageType, String labelActionPos, Callable<Integer> actionOnAccept, String labelActionNeg, Callable<Integer> actionOnCancel) {
		// messageType picks the icon and, for a null title, the default title. A type other than
		// QUESTION, WARNING and ERROR leaves the title as given. Buttons are added only for
		// non-null actions, and a null label then falls back to yes or no. Exceptions from create
		// or show reach the caller.
		int iconRes = 0;
    	
    	switch (messageType) {
    	case MessageType.ERROR:
    		iconRes = R.attr.mdIcActionError;
    		if (title == null) {
    			title = context.getString(R.string.error);
    		}
    		break;
    	case MessageType.QUESTION:
    		iconRes = R.attr.mdIcActionQuestion;
    		if (title == null) {
    			title = context.getString(R.string.information);
    		}
    		break;
    	case MessageType.WARNING:
    		iconRes = R.attr.mdIcActionWarning;
    		if (title == null) {
    			title = context.getString(R.string.warning);
    		}
    		break;
    	}
    	
    	AlertDialog.Builder dialogBuilder = createDialogBuilder(context, title, message, iconRes);
    	
    	if (actionOnAccept != null) {
        	if (labelActionPos == null) {
        		labelActionPos = context.getString(R.string.yes);
        	}
        	// PositiveCallableListener logs instead of rethrowing anything the action throws, and
        	// the AlertDialog closes itself after the click.
        	dialogBuilder.setPositiveButton(labelActionPos, new PositiveCallableListener(actionOnAccept));
        }
        
        if (actionOnCancel != null) {
        	if (labelActionNeg == null) {
            	labelActionNeg = context.getString(R.string.no);
            }
        	dialogBuilder.setNegativeButton(labelActionNeg, new NegativeCallableListener(actionOnCancel));
        }
				
		dialogBuilder.create().show();
    }
	
	/**
	 * A single-button shorthand: no negative action, so there is never a No button.
	 */
	private static void showTypedMessage(Context context, String title, String message, int messageType, String labelActionPos, Callable<Integer> actionOnAccept) {
		showTypedMessageWithActions(context, title, message, messageType, labelActionPos, actionOnAccept, null, null);
	}
	
    /**
     * Uses the default Yes/No labels.
     */
    public static void showConfirmDialog(final Context context, String message, String title, boolean isError, final Callable<Integer> actionOnAccept, final Callable<Integer> actionOnCancel) {
    	showConfirm(context, message, title, isError, null, null, actionOnAccept, actionOnCancel);
    }    

    /**
     * The dialog always has both buttons, even when both actions are null. isError true gives the
     * warning icon and warning title; false gives the question icon and information title. An
     * exception from the accept action is shown through showError, while one from the cancel
     * action is only logged. Exceptions from create or show reach the caller.
     */
    public static void showConfirm(final Context context, String message, String title, boolean isError, String labelActionPos, String labelActionNeg, final Callable<Integer> actionOnAccept, final Callable<Integer> actionOnCancel) {
    	int iconRes = isError ? R.attr.mdIcActionWarning : R.attr.mdIcActionQuestion;
    	if (title == null) {
    		title = isError ? context.getString(R.string.warning) : context.getString(R.string.information);
    	}
    	
    	AlertDialog.Builder dialogBuilder = createDialogBuilder(context, title, message, iconRes);    	
    	
	    dialogBuilder.setPositiveButton(labelActionPos != null ? labelActionPos : context.getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	        	if (actionOnAccept != null) {
	        		try {
	        			actionOnAccept.call();
	        		} catch (Exception ex) {
	        			DialogHelper.showError(context, ex);
	        		}
	        	}
	        }
	    });           
	    
    	dialogBuilder.setNegativeButton(labelActionNeg != null ? labelActionNeg : context.getString(R.string.no), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			if (actionOnCancel != null) {
    				try {
    					actionOnCancel.call();
    				} catch (Exception ex) {
    					Logger.logError(logTag, ex);
    				}
    			}
    		}
    	});
				
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();				
    }
    
    /**
     * isError is false, so a null title becomes the information title.
     */
    public static void showYesNo(final Context context, String message, String title, final Callable<Integer> actionOnAccept, final Callable<Integer> actionOnCancel) {
    	showConfirmDialog(context, message, title, false, actionOnAccept, actionOnCancel);
    }
    
    /**
     * With no title, the information title is used.
     */
    public static void showYesNoShort(final Context context, String message, final Callable<Integer> actionOnAccept, final Callable<Integer> actionOnCancel) {
    	showConfirmDialog(context, message, null, false, actionOnAccept, actionOnCancel);
    }
 	
    //WARNING, QUESTION
	public static void showWarning(Context context, String message) {
		showNewLicensePrompt(context, message, context.getString(R.string.warning), null);
	}
	
	public static void showWarningWithAction(Context context, String message, Callable<Integer> action) {
		showNewLicensePrompt(context, message, context.getString(R.string.warning), action);
	}
	
	/**
	 * Shows nothing for a null context. When AppVersionChecks.isRestoOrManager() is true, the
	 * new-license question is appended to the message. Yes, No and cancelling each run action, and
	 * only Yes then opens the main screen. Otherwise a plain warning with an Accept button is
	 * shown.
	 */
	public static void showNewLicensePrompt(final Context context, final String message, final String title, final Callable<Integer> action) {
		if (context != null) {
            AppContext.getApp();
            if (AppVersionChecks.isRestoOrManager()) {				
				AlertDialog.Builder builder = createDialogBuilder(context,
                        title,
						message + "\n\n" + context.getString(R.string.question_new_license),
                        R.attr.mdIcActionInfo);
				
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

                                if (action != null) {
                                    try {
                                        action.call();
                                    } catch (Exception ex) {
                                        Logger.logError(logTag, ex);
                                    }
                                }
                                // Reached only from Yes, after the action has run. No and cancel
                                // stop once the action has run.
                                AppContext.getCallbacks().openMain(context);
                            }
						}
				);
				
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

                                if (action != null) {
                                    try {
                                        action.call();
                                    } catch (Exception ex) {
                                        Logger.logError(logTag, ex);
                                    }
                                }
                            }
						}
				);
				
				// Cancelling, for example with Back, also runs action. The caller's follow-up
				// therefore runs on every way of leaving the dialog.
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();

                                if (action != null) {
                                    try {
                                        action.call();
                                    } catch (Exception ex) {
                                        Logger.logError(logTag, ex);
                                    }
                                }
                            }
						}
				);
				
				// Exceptions from create or show are dropped without logging.
				try {
					AlertDialog alertDialog = builder.create();
					alertDialog.show();				
				} catch (Exception e) {
					//discard exception.
				}
			} else {
				showMessageWithAction(context, message, new Callable() {
					public Object call() throws Exception {		
						return null;
					}
				});
			}	
		}
	}
	
    /**
     * int constants for showTypedMessageWithActions. values() returns a copy, so callers cannot
     * change VALUES.
     */
    public static final class MessageType {
    	public static final int QUESTION = 1;
    	public static final int WARNING = 2;
    	public static final int ERROR = 3;
    	private static final int[] VALUES = new int[]{QUESTION, WARNING, ERROR};

    	public static int[] values() {
    		return VALUES.clone();
    	}
    	
    	protected MessageType() {		
		}
    }
    
    /**
     * Pairs a Joda-Time date pattern with a sample. toString uppercases the pattern and appends
     * January 31 of the year TrueTimeHelper.now() reports, formatted with that pattern. Example:
     * text "dd/MM" gives "DD/MM (31/01)". A pattern Joda-Time cannot parse makes toString throw.
     */
    public static final class PatternTitle {
    	public String text;
    	
    	public PatternTitle(String text) {
    		this.text = text;
    	}
    	
    	public String toString() {
    		DateTime date1 = new DateTime(TrueTimeHelper.now().getYear(), 1, 31, 0, 0);
    		
			return text.toUpperCase() + " (" + date1.toString(text) + ")";
		}
    }
    
    /**
     * A ProgressCallableTask whose action normally runs while holding SyncManager's state lock.
     * The exception is a synchronizable that reports itself not synchronized; then the action runs
     * without the lock or the wait.
     */
    public static final class SyncedTask extends ProgressCallableTask {
    	private ISynchronizable synchronizable;

		public SyncedTask(Context context,
				Integer progressMsg,
                Integer succeedMsg,
                ISynchronizable synObject,
                Callable<Integer> action, Callable<Integer> actionOnFinish) {
			super(context,
					progressMsg,
                    succeedMsg,
                    action,
                    actionOnFinish);

            this.synchronizable = synObject;
    	}
    	
	    public SyncedTask(Context context,
		    	Integer progressMsg,
                Integer succeedMsg,
                Callable<Integer> action, Callable<Integer> actionOnFinish) {
	    	// No synchronizable is given, so the action always takes the locked path.
	    	this(context, progressMsg, succeedMsg, null, action, actionOnFinish);
	    }
	    
	    /**
	     * Inside the lock, the action waits until at least 200 ms separate TrueTimeHelper.now()
	     * from the device's getCurrentTimeMillis value. Example: a difference of 50 ms sleeps 150
	     * ms, and a difference of 200 or more runs at once. A negative difference sleeps longer
	     * than 200 ms. Any exception, including InterruptedException from the sleep, is returned
	     * instead of thrown.
	     */
	    protected Exception runAction() {	
	    	if (action != null) {
				try {
					if (synchronizable != null) {
                        if (synchronizable.isSynchronized()) {
                            synchronized (SyncManager.getStateLock()) {
                                long diff = TrueTimeHelper.now().getMillis() - AppSession.getInstance().getDevice().getCurrentTimeMillis();
                                if (diff < 200) {
                                    Thread.sleep(200 - diff);
                                }
                                action.call();
                            }
                        } else {
                            action.call();
                        }
					} else {
                        synchronized (SyncManager.getStateLock()) {
                            long diff = TrueTimeHelper.now().getMillis() - AppSession.getInstance().getDevice().getCurrentTimeMillis();
                            if (diff < 200) {
                                Thread.sleep(200 - diff);
                            }
                            action.call();
                        }
                    }
				} catch (Exception e) {
                    return e;
				}
			}
			
			return null;
	    }

        @Override
        protected Object doInBackground(Object[] params) {
            // Hands onPostExecute the exception, or null on success.
            Exception e = runAction();
            return e;
        }
    }
    
    /**
     * Runs action on AsyncTask's background thread. A progress dialog appears only if the task is
     * still running 500 ms after onPreExecute. On completion the dialog is dismissed; a failure
     * with a non-empty message goes to showError, and success runs onSuccess and then the success
     * toast. execute must be called from the main thread, because the Handler binds to the thread
     * that onPreExecute runs on.
     */
    public static class ProgressCallableTask extends AsyncTask {
    	private static final long PROGRESS_DELAY = 500L;
    	
    	protected Callable<Integer> action;
    	private Callable<Integer> onSuccess;
    	private Context context;
    	private Handler handler;
		private Dialog progressDialog;
		/**
		 * Set only in onPostExecute and onCancelled. The delayed runnable checks it, so a task
		 * that ends within PROGRESS_DELAY never shows the dialog.
		 */
		private Boolean finished = false;
		private Integer messageResId;
		private Integer successResId;
		
	    public ProgressCallableTask(Context context,
                                    Integer progressMsg,
                                    Integer successMsg,
                                    Callable<Integer> action, Callable<Integer> onSuccess) {
	    	this.context = context;
	    	
	    	this.messageResId = progressMsg;
	    	this.successResId = successMsg;
	    	this.action = action;
	    	this.onSuccess = onSuccess;
	    }
	    
	    @Override
	    protected void onPreExecute() {
			// Created here so it binds to the looper of the thread that called execute. The
			// delayed runnable therefore runs on the same thread as onPostExecute.
			handler = new Handler();
			if (context != null && messageResId != null) {
			    handler.postDelayed(new Runnable() {
			      @Override
			      public void run() {
                      if (!finished) {
                          try {
                              // If the dialog cannot be created or shown, the progress text
                              // appears as a short toast instead.
                              progressDialog = createProgressDialogFromRes((Context)context, messageResId);
                              progressDialog.show();
                          } catch (Exception e) {
                              Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
                          }
                      }
			      }
			    }, PROGRESS_DELAY); 
			}
	    	super.onPreExecute();	    	
	    }
	    
	    protected Exception runAction() {	    	
	    	if (action != null) {
	    		try {
					action.call();
				} catch (Exception e) {
                    return e;
				}
	    	}
			return null;
	    }
	    
	    @Override
	    protected Object doInBackground(Object[] params) {
            return runAction();
        }
	    
	    @Override
	    protected void onPostExecute(Object result) {
            // Null on success; otherwise the exception runAction caught.
            Exception e = (Exception)result;

            // Set before dismissing. A runnable that runs later on the same thread then sees
            // finished and does not open the dialog.
            finished = true;

	        try {
	        	if (progressDialog != null) {
	        		progressDialog.dismiss();
	        	}
	        } catch (Exception ex) {}	    	
	    	
	        if (e != null) {
                // An exception with a null or empty message is dropped silently. No dialog
                // appears, and neither onSuccess nor the toast runs.
                if (!TextUtils.isEmpty(e.getMessage())) {
                    DialogHelper.showError(context, e);
                }
	        } else {
	        	// onSuccess runs before the success toast. Its exceptions are logged, and the
	        	// toast still appears.
	        	if (onSuccess != null) {
	        		try {
						onSuccess.call();
					} catch (Exception e1) {
						Logger.logError(logTag, e1);
					}
	        	}
	        	
	        	if (context != null && successResId != null) {
	        		Toast.makeText(context, successResId, Toast.LENGTH_SHORT).show();
	        	}
	        }
	        super.onPostExecute(e);
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	// A cancelled task gets this callback instead of onPostExecute. It only closes the
	    	// dialog; no error, onSuccess or toast follows.
	    	finished = true;
	    	
	    	try {
	        	if (progressDialog != null) {
	        		progressDialog.dismiss();
	        	}
	        } catch (Exception ex) {}	    	   	
	    	
	    	super.onCancelled();
	    } 
    }
                
	/**
	 * Both layouts must contain R.id.text. Only the non-simple one has a progress bar, which
	 * starts indeterminate.
	 */
	private static Dialog createProgressDialog(Context context, String message, boolean simple) {
        // The dialog uses the app's custom dialog style and is returned without being shown.
        Dialog progressDialog = new Dialog(context, R.style.MenuDroid_ThemeDialogCustom);

        if (simple) {
    		progressDialog.setContentView(R.layout.progress_simple_dialog);
    	} else {
    		progressDialog.setContentView(R.layout.progress_dialog);
    		ProgressBar bar = ((ProgressBar)progressDialog.findViewById(R.id.progressBar));
    		bar.setIndeterminate(true);
    	}
    	
    	((TextView)progressDialog.findViewById(R.id.text)).setText(message);
        return progressDialog;
    }
	
	//MENUS
	public static void populatePriceList(View baseView, List<Price> prices, String title, boolean hideEmpty) {	
		Context context = baseView.getContext();
		
		ViewHolders.FolderRowHolder holder = new ViewHolders.FolderRowHolder();
		// Reset on each call, because an earlier empty call with hideEmpty may have hidden the
		// section.
		baseView.setVisibility(View.VISIBLE);
		
		holder.dividerView = baseView;
		holder.titleView = (TextView)baseView.findViewById(R.id.subtitle);
		holder.container = (ViewGroup) baseView.findViewById(R.id.list_layout);
		holder.countView = (TextView) baseView.findViewById(R.id.empty_text_view);
		
		holder.titleView.setText(title);
		holder.container.removeAllViews();
		// With a null or empty list the empty text shows, and the whole section hides only when
		// hideEmpty is set.
		if (prices == null || prices.size() == 0) {
			if (holder.dividerView != null && hideEmpty) {
				holder.dividerView.setVisibility(View.GONE);
			}
			
			holder.countView.setVisibility(View.VISIBLE);
		} else {
	        holder.countView.setVisibility(View.GONE);
	        
	        LayoutInflater inflater = LayoutInflater.from(context);
	        
	        for (int i = 0; i < prices.size(); i++) {
	        	Price price = prices.get(i);
	        	
	        	View convertView = null;
	           	try {
	           		convertView = inflater.inflate(R.layout.price_row_small, null);
	        	} catch (Exception e) {
					Logger.logError(logTag, e);
				}
	        	
	        	PriceListRowHolder priceHolder = new PriceListRowHolder();
	        	priceHolder.nameView = (TextView) convertView.findViewById(R.id.txt_name);  
	        	priceHolder.subtitleView = (TextView) convertView.findViewById(R.id.txt_tax_included);
	        	priceHolder.iconView = (ImageView) convertView.findViewById(R.id.btn_visible_for_guest_and_anonymous_roles);
	        	priceHolder.priceViews.root = convertView.findViewById(R.id.lyt_price);
	        	priceHolder.priceViews.discountView = (TextView) convertView.findViewById(R.id.txt_price_without_discount);
	        	priceHolder.priceViews.priceView = (TextView) convertView.findViewById(R.id.txt_price);
	        	
	        	priceHolder.nameView.setText(price.name);
	        	
	        	//tax
				Tax tax = null;
				if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX)) {
					// When SHOW_TAX is on, getDefaultTax must return a tax, because its name and
					// value are read next.
					tax = BusinessManager.getDefaultTax();
					
					priceHolder.subtitleView.setVisibility(View.VISIBLE);
					// The tax value is a fraction. Example: 0.5 is shown as "50.0%", because
					// String.valueOf of a float keeps the decimal part.
					priceHolder.subtitleView.setText(String.format(context.getString(R.string.tax_included), tax.name, String.valueOf(tax.value * 100) + "%"));				
				} else {
					priceHolder.subtitleView.setVisibility(View.GONE);
				}
	        	
				// The rate is null when SHOW_TAX is off; otherwise it is the default tax's value.
				Float taxRate = tax == null ? null : tax.value;
				OrderItems.updatePriceText(priceHolder.priceViews, taxRate, price);

	        	Drawable drawableIcon = null;        	
	        	// Prices visible to guest and anonymous roles get the icon at full opacity; other
	        	// prices get the same icon loaded with alpha 100.
	        	if (price.getBooleanParam(Price.ParamType.VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES)) {
	        		drawableIcon = DrawableHelper.loadDrawable(context, R.drawable.ic_action_view_type_black, false);	        		
	        	} else {
	        		drawableIcon = DrawableHelper.loadDrawableWithAlpha(context, R.drawable.ic_action_view_type_black, 100);
	        	}	                
	        	priceHolder.iconView.setImageDrawable(drawableIcon);
	        	
	        	holder.container.addView(convertView);

				// Dividers go only between rows: 3 prices give 3 rows and 2 lines. Passing the
				// container as the inflate root attaches each line directly.
				if (i < prices.size() - 1) {
	    			//line
	    			inflater.inflate(R.layout.line, holder.container);
	        	}
	        }
		}
	}
	
	//MODIFIERS
	public static void populateModifierList(View baseView, List<Modifier> modifiers, String title, boolean hideEmpty) {
		AppContext.getApp();
		if (AppVersionChecks.hasMenuFeatures()) {
			baseView.setVisibility(View.VISIBLE);
			
			Context context = baseView.getContext();
			
    		ViewHolders.FolderRowHolder holder = new ViewHolders.FolderRowHolder();
    		holder.dividerView = baseView;
    		holder.titleView = (TextView)baseView.findViewById(R.id.subtitle);
    		holder.container = (ViewGroup) baseView.findViewById(R.id.list_layout);
    		holder.countView = (TextView) baseView.findViewById(R.id.empty_text_view);
    		
    		holder.titleView.setText(title);
    		holder.container.removeAllViews();
    		if (modifiers == null || modifiers.size() == 0) {
    			if (holder.dividerView != null && hideEmpty) {
    				holder.dividerView.setVisibility(View.GONE);
    			}
    			
    			holder.countView.setVisibility(View.VISIBLE);
    		} else {
	            holder.countView.setVisibility(View.GONE);
	            
	            LayoutInflater inflater = LayoutInflater.from(context);
	            
	            for (int i = 0; i < modifiers.size(); i++) {
	            	Modifier modifier = modifiers.get(i);
	            	
	            	View convertView = null;
                   	try {
                   		convertView = inflater.inflate(R.layout.modifier_row_small, null);
                	} catch (Exception e) {
    					Logger.logError(logTag, e);
    				}
                   	
                   	ViewHolders.ItemRowHolder holder2 = new ViewHolders.ItemRowHolder();
                   	holder2.nameView = (TextView) convertView.findViewById(R.id.txt_name);
                   	holder2.descriptionView = (TextView) convertView.findViewById(R.id.txt_tax_included);
                   	holder2.iconView = (ImageView) convertView.findViewById(R.id.btn_visible_for_guest_role);
                   	holder2.statusView = (TextView) convertView.findViewById(R.id.txt_value);
                   	
                   	holder2.nameView.setText(modifier.name);
                	
                	Drawable drawableIcon = null;
                	if (modifier.getBooleanParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE)) {
                		holder2.descriptionView.setVisibility(View.GONE);
                		
                		// The amount is a fraction here. Example: 0.25 becomes 25, formatted by
                		// formatNumber and followed by " %".
                		float percentage = modifier.amount * 100;
                		String price = ValueFormatter.getInstance().formatNumber(percentage) + " %"; 
                		holder2.statusView.setText(price);
                	} else {
						float amountWithTax = 0;
						if (BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX)) {
							Tax tax = BusinessManager.getDefaultTax();
							
							holder2.descriptionView.setVisibility(View.VISIBLE);
	                		holder2.descriptionView.setText(String.format(context.getString(R.string.tax_included), tax.name, String.valueOf(tax.value * 100) + "%"));
	                		
							amountWithTax = PriceUtils.calculateAmountWithTax(modifier.amount, tax);
						} else {						
							holder2.descriptionView.setVisibility(View.GONE);
							
							amountWithTax = PriceUtils.calculateAmount(modifier.amount);
						}
						
						String price = ValueFormatter.formatCurrency(amountWithTax);
						holder2.statusView.setText(price);
                	}
                	
                	// Keyed on VISIBLE_FOR_GUEST_ROLE, while price rows use the
                	// guest-and-anonymous flag.
                	if (modifier.getBooleanParam(Modifier.ParamType.VISIBLE_FOR_GUEST_ROLE)) {
                		drawableIcon = DrawableHelper.loadDrawable(context, R.drawable.ic_action_view_type_black, false);                		
                	} else {
                		drawableIcon = DrawableHelper.loadDrawableWithAlpha(context, R.drawable.ic_action_view_type_black, 100);
                	}	                
                	holder2.iconView.setImageDrawable(drawableIcon);
                	
                	holder.container.addView(convertView);

					if (i < modifiers.size() - 1) {
	        			//line
	        			inflater.inflate(R.layout.line, holder.container);
	            	}
	            }
    		}
		} else {
			baseView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Adds the OrderItems view holder that updatePriceText fills. It is created with the row
	 * holder, so populatePriceList can assign its views directly.
	 */
	private static final class PriceListRowHolder extends ViewHolders.PriceRowHolder {		
		public OrderItems.ProductViewHolder priceViews = new OrderItems.ProductViewHolder();
	}

    /**
     * Acts only for the guest role. With the guest-orders license, it cancels the earlier
     * notification and posts an expiry warning when 10 or fewer whole days remain. Without the
     * license, it posts a no-license warning. Both notifications use the TAKING_ORDERS_BY_GUESTS
     * code as their id.
     */
    private static void checkGuestOrderLicense() {
        if (AccessControl.hasRole(UserRoles.Role.GUEST)) {
            if (LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.TAKING_ORDERS_BY_GUESTS)) {
                NotificationHelper.cancel(MessageDTO.ErrorCodeEnum.TAKING_ORDERS_BY_GUESTS.mCodeValue);

                BaseLicense license = LicenseChecker.getLicense(BaseLicense.LicenseTypeEnum.TAKING_ORDERS_BY_GUESTS);
                long time = license.getExpiration().getMillis() - TrueTimeHelper.now().getMillis();
                // Integer division truncates. Example: 10 days 23 hours gives 10 and warns, while
                // 11 days 1 hour gives 11 and does not. An expired license gives a count of zero
                // or below, which also warns.
                long days = time / 1000 / 60 / 60 / 24;
                if (days <= 10) {
                    String name = "\"" + AppInitializer.getApplication().getString(R.string.taking_orders_by_guests) + "\"";
                    String title = AppInitializer.getApplication().getString(R.string.warning);
                    String message = String.format(AppInitializer.getApplication().getString(R.string.license_will_expire), name, days);

                    NotificationHelper.showNotificationWithId(NotificationHelper.NotificationType.SIMPLE_DIALOG_MESSAGE, MessageDTO.ErrorCodeEnum.TAKING_ORDERS_BY_GUESTS.mCodeValue, title, message);
                }
            } else {
                String title = AppInitializer.getApplication().getString(R.string.warning);
                String message = AppInitializer.getApplication().getString(R.string.no_license_to_allow_taking_orders_by_guests);

                NotificationHelper.showNotificationWithId(NotificationHelper.NotificationType.SIMPLE_DIALOG_MESSAGE, MessageDTO.ErrorCodeEnum.TAKING_ORDERS_BY_GUESTS.mCodeValue, title, message);
            }
        }
    }

    /**
     * Only a Table whose status code maps to UNAVAILABLE shows the text. Any other entity,
     * including null, hides it.
     */
    public static void showUnavailableStatus(final TextView txtView, BaseEntity entity) {
        boolean unavailable = entity instanceof Table && Table.OrderLocationStatus.fromCode(((Table)entity).status) == Table.OrderLocationStatus.UNAVAILABLE;

        if (unavailable) {
            txtView.setVisibility(View.VISIBLE);
            txtView.setText(R.string.unavailable);
        } else {
            txtView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears background callbacks starting from the activity's android.R.id.content root.
     */
    public static void setupContentView(AppCompatActivity activity) {
        UiUtil.clearBackgroundCallbacks(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    public static void clearViewCallbacks(View view) {
        clearBackgroundCallbacks(view);
    }

    /**
     * Makes a progress dialog determinate and sets its progress. A null dialog becomes a new
     * non-simple one with the processing text. A simple dialog has no progress bar, so it is
     * dismissed and rebuilt as a non-simple one with the same text. The returned dialog may be a
     * new instance that this method does not show, so callers keep the return value and show it.
     */
    public static Dialog updateProgressDialog(AppCompatActivity activity, Dialog baseProgressDlg, int progress) {
        Dialog progressDlg = baseProgressDlg;
        if (progressDlg == null) {
            progressDlg = DialogHelper.createProgressDialogWithFlag(activity, R.string.processing, false);
        }

        ProgressBar pb = ((ProgressBar)progressDlg.findViewById(R.id.progressBar));
        if (pb == null) {
            String txt = ((TextView)progressDlg.findViewById(R.id.text)).getText().toString();

            progressDlg.dismiss();
            progressDlg = DialogHelper.createProgressDialog(activity, txt, false);
            pb = ((ProgressBar)progressDlg.findViewById(R.id.progressBar));
        }

        // The bar starts indeterminate, and setProgress shows nothing until that is turned off.
        if (pb.isIndeterminate()) {
            pb.setIndeterminate(false);
        }
        pb.setProgress(progress);

        return progressDlg;
    }

    public static Dialog createProgressDialogWithFlag(Context context, int progressMsg, boolean simple) {
        return createProgressDialog(context,
                context.getString(progressMsg),
                simple);
    }

    public static Dialog createProgressDialogFromRes(Context context, int progressMsg) {
        return createProgressDialog(context,
                context.getString(progressMsg),
                true);
    }

    /**
     * Returns Theme_MenuDroid only when the low-light setting is on and the user is neither guest
     * nor anonymous; otherwise it returns the light theme.
     */
    public static int getAppTheme() {
        return SettingsManager.getInstance().getSettings().lowLight && !AccessControl.hasRole(UserRoles.Role.GUEST) && !AccessControl.hasRole(UserRoles.Role.ANONYMOUS) ?
                R.style.Theme_MenuDroid : R.style.Theme_MenuDroid_Light;
    }

    /**
     * Reads mdIsLight from the context's theme, so the context must already carry the app theme
     * for the answer to match it.
     */
    public static int getDialogTheme(Context context) {
        return ThemeUtils.getThemeBoolean(context, R.attr.mdIsLight) ? R.style.Theme_MenuDroid_Light_Dialog : R.style.Theme_MenuDroid_Dialog;
    }

    public static Context wrapDialogContext(Context context) {
        Context wrappedContext = new ContextThemeWrapper(context, getDialogTheme(context));
        return wrappedContext;
    }

    /**
     * The first wrapper applies the app theme, so getDialogTheme reads mdIsLight from it. The
     * second wrapper layers the matching dialog theme on top.
     */
    public static Context wrapContextWithTheme(Context context) {
        Context newContext = new ContextThemeWrapper(context, getAppTheme());

        int themeId = getDialogTheme(newContext);

        newContext = new ContextThemeWrapper(newContext, themeId);

        return newContext;
    }

    public static void blinkView(ImageView iconView) {
        Animation animation = AnimationUtils.loadAnimation(AppContext.getMDApplication(), R.anim.blink);
        iconView.startAnimation(animation);
    }

    /**
     * Below API 11 the older android.text clipboard stores the text. Newer versions store a
     * plain-text ClipData labelled "Copied Text".
     */
    public static void copyToClipboard(String text) {
        if (android.os.Build.VERSION.SDK_INT < 11) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) AppContext.getMDApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) AppContext.getMDApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    public static void fadeInContent(AppCompatActivity activity) {
        View view = activity.findViewById(android.R.id.content);

        fadeIn(view);
    }

    public static void fadeIn(View view) {
        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
        fadeIn.setDuration(500);
        view.startAnimation(fadeIn);
    }

    /**
     * Does nothing for a null activity or window, or when AppVersionChecks.isNotCustom() is false.
     * The layout and hide flags are added according to API level. The immersive flag is added only
     * on API 19 and up with the IMMERSIVE_MODE setting on. FLAG_FULLSCREEN is set on the window
     * whatever the API level.
     */
    public static void setImmersiveMode(Activity activity) {
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                AppContext.getApp();
                if (AppVersionChecks.isNotCustom()) {
                    int uiVisibility = 0;
                    uiVisibility |= Build.VERSION.SDK_INT >= 16 ? View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION : 0;
                    uiVisibility |= Build.VERSION.SDK_INT >= 16 ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0;
                    uiVisibility |= Build.VERSION.SDK_INT >= 14 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0;
                    uiVisibility |= Build.VERSION.SDK_INT >= 16 ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0;
                    uiVisibility |= Build.VERSION.SDK_INT >= 19 && SettingsManager.isSettingEnabled(SettingsDTO.SettingType.IMMERSIVE_MODE) ? View.SYSTEM_UI_FLAG_IMMERSIVE : 0;

                    // setSystemUiVisibility exists only from API 11, so older versions rely on
                    // FLAG_FULLSCREEN alone.
                    if (Build.VERSION.SDK_INT >= 11) {
                        window.getDecorView().setSystemUiVisibility(uiVisibility);
                    }

                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    /**
     * True only for guest or anonymous users, and only when AppVersionChecks.isNotCustom() is true
     * and IMMERSIVE_MODE is enabled.
     */
    public static boolean isImmersiveGuestMode() {
        if (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
            AppContext.getApp();
            if (AppVersionChecks.isNotCustom() && SettingsManager.isSettingEnabled(SettingsDTO.SettingType.IMMERSIVE_MODE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless BusinessHelper reports a selected business.
     */
    public static void openBusinessMap(Context context) {
        if (BusinessHelper.isBusinessSelected(context)) {
            BaseBusiness bu = BusinessManager.getCurrentBusiness();

            double latitude = bu.lat;
            double longitude = bu.lng;
            Integer zoomLevel = 15;
            String label = BusinessHelper.getBusinessDisplayName(bu);

            //map intent for the business location
            String uri = "geo:";
            String q = String.valueOf(latitude) + "," + String.valueOf(longitude);
            q += TextUtils.isEmpty(label) ? "" : ("(" + Uri.encode(label) + ")");
            String z = zoomLevel == null ? "" : ("&z=" + zoomLevel.toString());
            uri += "0,0?q=" + q + z;

            Uri gmmIntentUri = Uri.parse(uri);

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            mapIntent.resolveActivity(context.getPackageManager());

            //in-app map of the business
            Intent intent = MapFragmentActivity.createIntent(context, context.getString(R.string.where_are_we), bu);

            // Keeps the in-app map out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null when no installed activity can handle the navigation URI, so callers must check
     * the result before starting it. Example: 40.5 and -3.7 give
     * google.navigation:q=40.5,-3.7&mode=d.
     */
    public static Intent createNavigationIntent(Context context, double latitude, double longitude) {
        String latLng = String.valueOf(latitude) + "," + String.valueOf(longitude);

        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLng + "&mode=d");

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(context.getPackageManager()) == null) {
            mapIntent = null;
        }

        return mapIntent;
    }

    /**
     * Yes runs ExitCallable, which shows an exiting progress task and then calls exitApp. No does
     * nothing.
     */
    public static void confirmExit(AppCompatActivity activity) {
        Callable exitAction = new Callable() {
            public Object call() throws Exception {
                DialogHelper.exitApp();
                return null;
            }
        };

        showYesNo(activity, activity.getString(R.string.question_exit_app), activity.getString(R.string.exit), new ExitCallable(activity, exitAction), null);
    }

    /**
     * Notifications are cancelled first, because killing the process ends everything after it;
     * this call does not return.
     */
    public static void exitApp() {
        NotificationHelper.cancelAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void dialNumber(Context context, String phone) {
        if (AppUtils.canHandleIntent(context, Intent.ACTION_DIAL, null)) {
            // Removes every "tel:" occurrence, so a number with or without the scheme yields the
            // same tel URI.
            String number = phone.replace("tel:", "");
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
        } else {
            Toast.makeText(context, "It was not possible to find an app to dial the number.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openRegistration(Context context) {
        Intent intent = new Intent(context, AccountRegistrationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    public static void openDemoSignIn(Context context) {
        // Starts the sign-in screen with the built-in demo account values, outside the back stack.
        Intent intent = AccountSignActivity.createIntent(context, "demo", "demo");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * Callback for applyToTree, called once for each view in the tree.
     */
    public static interface ViewVisitor {
		void visit(View v);
	}

	public static void openFeedback(Context context) {
		// The feedback screen opens only when AccountActions.requireActiveAccount returns true.
		if (AccountActions.requireActiveAccount(context, null)) {
			context.startActivity(FeedbackActivity.createIntent(context, "", ""));
		}
	}

	/**
	 * Needs a selected business. The configured catalog layout opens for a disconnected user who
	 * is neither guest nor anonymous, for the demo user, or with the CATALOG_SHOW license.
	 * Otherwise guests and anonymous users get an insufficient-license dialog and everyone else
	 * gets a warning. Both pass a follow-up action that opens the browser-style catalog at the
	 * root folder.
	 */
	public static void openCatalog(final Context context) {
		if (BusinessHelper.isBusinessSelected(context)) {
			String message;

			// && binds tighter than ||, so the role checks apply only to the disconnected case.
			if (SignInManager.isDisconnected() && !AccessControl.hasRole(UserRoles.Role.GUEST) && !AccessControl.hasRole(UserRoles.Role.ANONYMOUS)
					|| SignInManager.isDemoUser(SignInManager.getInstance().getUser())
					|| LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_SHOW)) {
				context.startActivity(createCatalogIntent(context, FolderUtils.getRootFolder()));
			} else if (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
				message = context.getString(R.string.no_license_to_access_the_configured_catalog_view_type);

				DialogHelper.showTypedDialog(context, context.getString(R.string.insufficient_license), message, R.attr.mdIcActionWarning, new Callable() {
					public Object call() throws Exception {
						context.startActivity(CatalogBrowserFragmentActivity.createIntent(context, FolderUtils.getRootFolder(), null, CatalogBrowserFragmentActivity.BrowserStyle.BROWSER, null));
						return null;
					}
				});
			} else {
				message = context.getString(R.string.no_license_to_access_this_catalog_view_type);

				DialogHelper.showWarningWithAction(context, message, new Callable() {
					public Object call() throws Exception {
						context.startActivity(CatalogBrowserFragmentActivity.createIntent(context, FolderUtils.getRootFolder(), null, CatalogBrowserFragmentActivity.BrowserStyle.BROWSER, null));
						return null;
					}
				});
			}
		}
	}

	/**
	 * CATALOG_LAYOUT 1 opens the customer catalog and 2 opens the bucketed one, both after
	 * checkGuestOrderLicense. Any other value opens the browser-style catalog at modifiedFolder.
	 * Layout 1 does not use modifiedFolder.
	 */
	public static Intent createCatalogIntent(Context context, Folder modifiedFolder) {
		Intent intent;

		// The long parameter is narrowed to int before the switch.
		int catalogLayout = (int)BusinessManager.getCurrentBusinessParams().getLongParam(BusinessParamsDTO.ParamType.CATALOG_LAYOUT);

		switch (catalogLayout) {
			case 1:
                checkGuestOrderLicense();

				intent = CatalogBrowserForCustomerFragmentActivity.newIntent(context);
				break;
            case 2:
                checkGuestOrderLicense();

                intent = BucketedCatalogBrowserActivity.newIntent(context, modifiedFolder);
                break;
			default:
				intent = CatalogBrowserFragmentActivity.createIntent(context, modifiedFolder, null, CatalogBrowserFragmentActivity.BrowserStyle.BROWSER, null);
		}

		return intent;
	}

	public static void shareText(Context context, String subject, String body, String chooserTitle) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
		// Wrapped in a chooser titled chooserTitle, so the user picks the target app.
		context.startActivity(Intent.createChooser(sharingIntent, chooserTitle));
	}

	public static void openBusinessInfo(Context context) {
		if (BusinessHelper.isBusinessSelected(context)) {
			Intent intent = new Intent(context, BusinessInfoFragmentActivity.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(intent);
		}
	}

	/**
	 * Tints only a showing action bar. The color is mdColorTheme100 read from the given theme,
	 * passed to colorWithAlphaPercent with 75, and applied as a flat background.
	 */
	public static void tintActionBar(AppCompatActivity activity, int theme) {
		ActionBar supportActionBar = activity.getSupportActionBar();
		if (supportActionBar != null && supportActionBar.isShowing()) {
			Context wrapper = new ContextThemeWrapper(activity, theme);
			int actionBarColor = ThemeUtils.getThemeColor(wrapper, R.attr.mdColorTheme100);

			GradientDrawable background = new GradientDrawable();
			int transparentColor = DrawableHelper.colorWithAlphaPercent(actionBarColor, 75);
			background.setColor(transparentColor);

			supportActionBar.setBackgroundDrawable(background);
		}
	}

	public static void strikeThrough(TextView originalPriceView) {
		// ORs the flag in, keeping the paint flags already set.
		originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	/**
	 * Depth-first and pre-order: each view is visited before its children, and each child subtree
	 * finishes before the next child starts. The child count is read again on every pass, so a
	 * visitor that changes a group's children changes which ones are reached.
	 */
	public static void applyToTree(View view, ViewVisitor visitor) {
		visitor.visit(view);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				applyToTree(child, visitor);
			}
		}
	}

	public static void showPrivacyPolicy(Context context) {
		// No bundled page id is given, so a failed load shows R.raw.server_unreachable.
		showWebPage(context, context.getString(R.string.privacy_policy), null, null,
				UrlHelper.getPrivacyPolicyUrl());
	}

	public static void showWebPage(final Context context, String title, Integer iconAttr, Integer htmlRawId, String url) {
		// A single Accept button that only closes the dialog.
		showWebDialog(context, title, iconAttr, htmlRawId, url, context.getString(R.string.accept), null, null, null);
	}

	/**
	 * Shows url in a WebView inside a themed AlertDialog, or shows the raw HTML resource directly
	 * when url is empty. htmlRawId, which defaults to R.raw.server_unreachable, is also the page
	 * loaded after a load error. A button appears only for a non-empty label. It runs its action,
	 * logs any exception and then dismisses.
	 */
	public static void showWebDialog(final Context context, String title, Integer iconAttr, Integer htmlRawId, String url,
			String labelActionPos, final Callable<Integer> actionOnAccept, String labelActionNeg, final Callable<Integer> actionOnCancel) {
		Context themedContext = wrapContextWithTheme(context);
		final View rootView = LayoutInflater.from(themedContext).inflate(R.layout.web_view, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(themedContext);
		dialogBuilder.setTitle(title == null ? context.getString(R.string.information) : title);
		dialogBuilder.setView(rootView);
		if (iconAttr != null) {
			dialogBuilder.setIcon(ThemeUtils.getThemeDrawable(themedContext, iconAttr.intValue(), true));
		}

		final int htmlRes;
		if (htmlRawId != null) {
			htmlRes = htmlRawId;
		} else {
			htmlRes = R.raw.server_unreachable;
		}

		if (!TextUtils.isEmpty(labelActionPos)) {
			dialogBuilder.setPositiveButton(labelActionPos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (actionOnAccept != null) {
						try {
							actionOnAccept.call();
						} catch (Exception e) {
							Logger.logError(logTag, e);
						}
					}
					dialog.dismiss();
				}
			});
		}

		if (!TextUtils.isEmpty(labelActionNeg)) {
			dialogBuilder.setNegativeButton(labelActionNeg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (actionOnCancel != null) {
						try {
							actionOnCancel.call();
						} catch (Exception e) {
							Logger.logError(logTag, e);
						}
					}
					dialog.dismiss();
				}
			});
		}

		// Created before the WebView client is set, so onExternalLinkOpened can close it.
		final AlertDialog alertDialog = dialogBuilder.create();
		WebView webView = (WebView) rootView.findViewById(R.id.web_view);

		webView.setWebViewClient(new AppWebViewClient(context) {
			@Override
			public final void onPageFinished(WebView view, String pageUrl) {
				// loading_layout stays visible until the page finishes or fails.
				rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
				super.onPageFinished(view, pageUrl);
			}

			@Override
			public final void onExternalLinkOpened(WebView view, String pageUrl) {
				alertDialog.dismiss();
				super.onExternalLinkOpened(view, pageUrl);
			}

			@Override
			public final void onLoadFailed(WebView view, String pageUrl) {
				loadFallbackPage(view);
				rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
				super.onLoadFailed(view, pageUrl);
			}

			@Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				loadFallbackPage(view);
				rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			//shows the bundled page when the remote one cannot be loaded
			private void loadFallbackPage(WebView view) {
				String html;
				try {
					// Every % is written as the entity &#37;, which renders as the same character.
					html = StreamUtils.readAll(context.getResources().openRawResource(htmlRes)).toString().replace("%", "&#37;");
				} catch (Resources.NotFoundException e) {
					Logger.logError(logTag, e);
					html = null;
				} catch (IOException e) {
					Logger.logError(logTag, e);
					html = null;
				} catch (IllegalStateException e) {
					Logger.logWarn(logTag, e);
					html = null;
				}
				// The asset base URL lets relative links in the bundled page resolve to files
				// under the app's assets.
				view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
			}
		});

		// With no URL the bundled page is loaded at once, and a read failure is only logged as a
		// warning.
		if (TextUtils.isEmpty(url)) {
			String html = null;
			try {
				html = StreamUtils.readAll(context.getResources().openRawResource(htmlRes)).toString().replace("%", "&#37;");
			} catch (Resources.NotFoundException e) {
				Logger.logWarn(logTag, e);
			} catch (IOException e) {
				Logger.logWarn(logTag, e);
			} catch (IllegalStateException e) {
				Logger.logWarn(logTag, e);
			}
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		} else {
			webView.loadUrl(url);
		}

		try {
			// Exceptions from show are dropped without logging.
			alertDialog.show();
		} catch (Exception e) {}
	}

	/**
	 * Acts only when an install intent exists and refreshThrottle.isStale() is true. The throttle
	 * is stamped and its retry count raised as soon as the question is shown, not when it is
	 * answered. Declining therefore still waits until isStale is true again.
	 */
	public static void promptInstallNewApp(final Context context, RefreshThrottle refreshThrottle) {
        if (AppInitializer.getUpdateConfig().getInstallIntent() != null) {
            if (refreshThrottle.isStale()) {
                try {
                    String message = context.getString(R.string.install_new_app_question);

                    showYesNoShort(context, message, new Callable() {
                        public Object call() throws Exception {
                            // Read again when the user answers, so nothing starts if the install
                            // intent has been cleared in the meantime.
                            Intent intent = AppInitializer.getUpdateConfig().getInstallIntent();
                            if (intent != null) {
                                context.startActivity(intent);
                            }
                            return null;
                        }
                    }, null);

                    if (refreshThrottle.isStale()) {
                        refreshThrottle.lastRefresh = TrueTimeHelper.now();
                        refreshThrottle.retryCount += 1;
                    }
                } catch (Exception e) {
                    // Any failure, including one from showing the dialog, is printed. If it
                    // happens before the stamp, the throttle is left unchanged.
                    e.printStackTrace();
                }
            }
        }
    }

    // The dialogs below take actions of any result type; the action's result is not used.

    @SuppressWarnings("unchecked")
    public static void showMessageDialog(Context context, String title, String message, Callable<?> actionOnAccept) {
        showInfoWithAction(context, title, message, (Callable<Integer>) actionOnAccept);
    }

    @SuppressWarnings("unchecked")
    public static void showErrorDialog(Context context, Throwable error, Callable<?> actionOnAccept) {
        showErrorWithAction(context, error, (Callable<Integer>) actionOnAccept);
    }

    /**
     * Always passes the Accept label. With a null action, showTypedMessageWithActions still adds
     * no button.
     */
    @SuppressWarnings("unchecked")
    public static void showWarningDialog(Context context, String message, String title, Callable<?> actionOnAccept) {
        showTypedMessageWithActions(context, title, message, MessageType.WARNING, context.getString(R.string.accept),
                (Callable<Integer>) actionOnAccept, null, null);
    }

    @SuppressWarnings("unchecked")
    public static void showChoiceDialog(Context context, String title, String message, int messageType,
                                        String labelActionPos, Callable<?> actionOnAccept,
                                        String labelActionNeg, Callable<?> actionOnCancel) {
        // messageType should be one of the MessageType constants. A null label falls back to yes
        // or no only when its action is non-null.
        showTypedMessageWithActions(context, title, message, messageType, labelActionPos,
                (Callable<Integer>) actionOnAccept, labelActionNeg, (Callable<Integer>) actionOnCancel);
    }

    @SuppressWarnings("unchecked")
    public static void showConfirmDialog(Context context, String message, String title, Callable<?> actionOnAccept, Callable<?> actionOnCancel) {
        // isError is false, so a null title becomes the information title and the question icon is
        // used.
        showConfirmDialog(context, message, title, false, (Callable<Integer>) actionOnAccept, (Callable<Integer>) actionOnCancel);
    }

    /** Releases the callbacks of a dialog's content view when it is destroyed. */
    public static void showContent(View contentView) {
        clearViewCallbacks(contentView);
    }

    /** Shows the text (a format with one %s) with arg as a link that runs the callable. */
    public static void setClickableLink(TextView textView, String text, String arg, Callable<?> callable) {
        setClickableSpans(textView, text, new Object[]{arg}, new Object[]{callable});
    }

    /** Guests and anonymous users see the settings in the app's full-screen mode. */
    public static void handleGuestUser(Activity activity) {
        setImmersiveMode(activity);
    }

    /** Up from a secondary screen: back to the home screen. */
    public static void navigateUp(Activity activity) {
        Navigator.openMain(activity);
        activity.finish();
    }

    /** Opens the system's display settings (brightness, screen timeout) when there are some. */
    public static void showDisplayOptions(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    // The app theme under the other names screens ask for it by.

    public static int getThemeResId() {
        return getAppTheme();
    }

    public static int getTheme() {
        return getAppTheme();
    }

    public static int getThemeId() {
        return getAppTheme();
    }

    public static int getThemeRes() {
        return getAppTheme();
    }

    public static int getDefaultTheme() {
        return getAppTheme();
    }

    public static void applyTheme(Activity activity, int themeResId) {
        // Must run before the activity inflates its views, or those views keep the previous theme.
        activity.setTheme(themeResId);
    }

    public static Context getThemedContext(Context context) {
        return wrapContextWithTheme(context);
    }

    public static void finishUnlessMain(Context context) {
        Navigator.finishUnlessMain(context);
    }

    public static void dialPhone(Context context, String phone) {
        dialNumber(context, phone);
    }

    public static void openWebsite(Context context, String url) {
        openUrl(context, url);
    }

    public static void vibrate(long milliseconds) {
        vibrate2(milliseconds);
    }

    public static Dialog createProgressDialog(Context context, int progressMsg) {
        // Non-simple, so it has the progress bar that updateProgressDialog can switch to
        // determinate.
        return createProgressDialogWithFlag(context, progressMsg, false);
    }

    public static void showMessage(Context context, String message) {
        // Goes through showWarning, so it carries the warning title and, when
        // AppVersionChecks.isRestoOrManager() is true, the new-license question.
        showWarning(context, message);
    }

    public static void showException(Context context, Exception error) {
        // License-expired and authentication errors receive showError's special handling.
        showError(context, error);
    }

    public static void showErrorDialog(Context context, Exception error) {
        showError(context, error);
    }

    /** Asks whether to leave a screen whose changes are not saved. */
    public static void confirmUnsavedExit(Context context, String message, String title, Callable<?> actionOnAccept, Callable<?> actionOnCancel) {
        // Both buttons are always shown, with the question icon and, for a null title, the
        // information title.
        showConfirmDialog(context, message, title, actionOnAccept, actionOnCancel);
    }

    /** Same as scrollToSelectedItem: scrolls the list to its selected row, if any. */
    public static void scrollToSelection(ListView listView) {
        scrollToSelectedItem(listView);
    }
}
