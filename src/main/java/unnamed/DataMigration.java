/*
 * Brings stored settings and entities up to date once after the app's version code rises. Each
 * migration step compares the stored lastAppVersionCode with a fixed threshold, so several steps
 * can apply in one run, and their order in the code does not follow the thresholds. The stored
 * code is replaced by the current one only after every step has run. That is what keeps the work
 * from repeating on the next call.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithTimeStamp;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;

import java.util.List;

public class DataMigration {
    private static final String logTag = DataMigration.class.getSimpleName();

    /**
     * Static synchronization serializes concurrent callers. The inner lock also blocks any code
     * that takes the sync manager's state lock, for the whole migration including its entity
     * writes.
     */
    public synchronized static void upgradeStoredData() {
        // Lock everything else for upgrading stored data
        synchronized (SyncManager.getStateLock()) {
            // Example: a stored code of 170 and a current code of 320 run the steps for below 181,
            // 314 and 176, and skip those for below 164, 147 and 165. A second call then finds
            // that 320 is not below 320 and does nothing.
            if (SettingsManager.getInstance().getSettings().lastAppVersionCode < AppSession.getVersionCode()) {
                // A stored code of 0 skips every migration step, yet the code after this block
                // still resets launchCount and records the current version.
                if (SettingsManager.getInstance().getSettings().lastAppVersionCode != 0) {

                    // Clear the cached entity images and check the stored entities against the last synchronization
                    if (SettingsManager.getInstance().getSettings().lastAppVersionCode < 181) {
                        // Cache entries are keyed per image and per server image type, so both the
                        // cropped and the source variant are removed for each stored image.
                        for (final EntityImage entityImage : EntityRepository.getAll(EntityImage.class)) {
                            ImageManager.removeAllCached(new ResourceFromEntityImage(entityImage, EntityImage.ServerImageType.CROPPED).getKey());
                            ImageManager.removeAllCached(new ResourceFromEntityImage(entityImage, EntityImage.ServerImageType.SOURCE).getKey());
                        }

                        // Once the keyed caches are cleared, the in-memory bitmap cache is emptied
                        // as a whole.
                        BitmapMemoryCache.getInstance().cache.evictAll();

                        // Relies on every sync entity class implementing IEntityWithTimeStamp;
                        // otherwise the cast below throws a ClassCastException.
                        for (final Class entityClass : SyncManager.getSyncEntityClasses()) {
                            for (final BaseEntity entity : (List<BaseEntity>) EntityRepository.getAll(entityClass)) {
                                // Starts as true and is cleared for entities that must be kept.
                                // Only cleared entities are written back; flagged ones are not
                                // touched here.
                                boolean delete = true;

                                // Entities that are not synchronized or were created after the last synchronization are saved again
                                if (entity == null) {
                                    delete = false;
                                }
                                else if (entity.isSynchronized() && ((IEntityWithTimeStamp) entity).getCreated().getMillis() <= EntitySync.getLastSyncTimestampOf(entity.getClass())) {
                                    // A synchronized entity created no later than its class's last
                                    // sync timestamp stays flagged, unless it is an order with a
                                    // newer item.
                                    if (entity instanceof Order) {
                                        // An order also needs all of its order items created before the last synchronization
                                        final Order order = (Order) entity;

                                        for (final OrderItem orderItem : OrderWrapperFactory.create(order).getAllItems()) {
                                            // Items are compared against the Order class's sync
                                            // timestamp, not the item class's. Example: last order
                                            // sync at 1000, order created at 900 and one item
                                            // created at 1200, so the order is kept and saved
                                            // again.
                                            if (orderItem.getCreated().getMillis() > EntitySync.getLastSyncTimestampOf(entity.getClass())) {
                                                delete = false;

                                                break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Unsynchronized entities, and those created after the last
                                    // sync of their class, are kept.
                                    delete = false;
                                }

                                if (!delete) {
                                    EntityRepository.saveEntity(entity, true);
                                }
                            }
                        }
                    }

                    // The grouped list filter is reset so that each of its order and order item
                    // status flags starts off. The other filters below are forced to use
                    // non-countable statuses.
                    if (SettingsManager.getInstance().getSettings().lastAppVersionCode < 314) {
                        // Set new order item list filters of grouped order item list.
                        final SettingsDTO.OrderItemListFilter groupedOrderItemListFilter = SettingsManager.getInstance().getSettings().groupedOrderItemListFilter;

                        groupedOrderItemListFilter.orderListFilter.openOrders = false;
                        groupedOrderItemListFilter.orderListFilter.lockedOrders = false;
                        groupedOrderItemListFilter.orderListFilter.canceledOrders = false;
                        groupedOrderItemListFilter.orderListFilter.useNonCountableStatuses = false;
                        groupedOrderItemListFilter.openOrderItems = false;
                        groupedOrderItemListFilter.canceledOrderItems = false;
                        groupedOrderItemListFilter.useNonCountableStatuses = false;

                        // Ensure usage of non-countable status.
                        SettingsManager.getInstance().getSettings().orderListFilter.useNonCountableStatuses = true;
                        SettingsManager.getInstance().getSettings().orderItemListFilter.useNonCountableStatuses = true;
                        SettingsManager.getInstance().getSettings().orderItemListFilter.orderListFilter.useNonCountableStatuses = true;
                        SettingsManager.getInstance().getSettings().orderItemListFilterForOrder.useNonCountableStatuses = true;
                        SettingsManager.getInstance().getSettings().orderItemListFilterForOrder.orderListFilter.useNonCountableStatuses = true;
                        SettingsManager.getInstance().getSettings().orderListGuestFilter.useNonCountableStatuses = true;
                        SettingsManager.getInstance().getSettings().orderListMonitorFilter.useNonCountableStatuses = true;

                        // One save persists both the grouped filter changes and the forced flags.
                        SettingsManager.getInstance().saveSettings();
                    }

                    // Each step persists its own change at once; the final save at the end of the
                    // method writes the same settings object again.
                    if (SettingsManager.getInstance().getSettings().lastAppVersionCode < 176) {
                        // Reactivate sounds
                        SettingsManager.getInstance().getSettings().sounds = true;

                        SettingsManager.getInstance().saveSettings();
                    }

                    if (SettingsManager.getInstance().getSettings().lastAppVersionCode < 164) {
                        // Do not hide options that are not available
                        SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable = false;

                        SettingsManager.getInstance().saveSettings();
                    }

                    if (SettingsManager.getInstance().getSettings().lastAppVersionCode < 147) {
                        // Disable low light mode
                        SettingsManager.getInstance().getSettings().lowLight = false;

                        SettingsManager.getInstance().saveSettings();
                    }

                    // Replace the empty guid of menus and businesses with the guid of the current user
                    if (SettingsManager.getInstance().getSettings().lastAppVersionCode < 165) {
                        // The replacement needs a signed-in user whose guid can be used. When
                        // disconnected the step is skipped, and because the version code is still
                        // recorded afterwards, it is not retried.
                        if (!SignInManager.isDisconnected()) {
                            // If the current menu has the empty guid, then replace it with the current user's guid
                            if (MenuManager.getCurrentMenu() != null && MenuManager.getCurrentMenu().guid.equals("00000000-0000-0000-0000-000000000000")) {
                                // The menu is saved under the new guid and the device's menuGuid
                                // is updated to match, so the device keeps pointing at the same
                                // menu.
                                MenuManager.getCurrentMenu().guid = SignInManager.getInstance().getUser().guid;

                                EntityRepository.saveEntity(MenuManager.getCurrentMenu(), false);

                                AppSession.getInstance().getDevice().menuGuid = MenuManager.getCurrentMenu().guid;
                                AppSession.getInstance().saveDevice();
                            }

                            // If the current business has the empty guid, then replace it with the current user's guid
                            if (BusinessManager.getCurrentBusiness() != null && BusinessManager.getCurrentBusiness().guid.equals("00000000-0000-0000-0000-000000000000")) {
                                // Same treatment as the current menu: save the business and update
                                // the device's businessGuid.
                                BusinessManager.getCurrentBusiness().guid = SignInManager.getInstance().getUser().guid;

                                EntityRepository.saveEntity(BusinessManager.getCurrentBusiness(), false);

                                AppSession.getInstance().getDevice().businessGuid = BusinessManager.getCurrentBusiness().guid;
                                AppSession.getInstance().saveDevice();
                            }

                            // Catches stored menus that are not the current one. The current one
                            // already carries the new guid and no longer matches. Null entries are
                            // skipped.
                            for (final Menu menu : EntityRepository.getAll(Menu.class)) {
                                if (menu != null && menu.guid.equals("00000000-0000-0000-0000-000000000000")) {
                                    menu.guid = SignInManager.getInstance().getUser().guid;

                                    EntityRepository.saveEntity(menu, false);
                                }
                            }

                            // Same replacement for every stored business.
                            for (final Business business : EntityRepository.getAll(Business.class)) {
                                if (business != null && business.guid.equals("00000000-0000-0000-0000-000000000000")) {
                                    business.guid = SignInManager.getInstance().getUser().guid;

                                    EntityRepository.saveEntity(business, false);
                                }
                            }

                        }
                    }
                }

                // Runs on every version increase, including when the stored code is 0.
                SettingsManager.getInstance().getSettings().launchCount = 0;

                // Save the last app version code
                SettingsManager.getInstance().getSettings().lastAppVersionCode = AppSession.getVersionCode();

                // Because the new version code is set only here, each step above compared against
                // the old code. If the process stops before this save, the steps run again on the
                // next call.
                SettingsManager.getInstance().saveSettings();
            }
        }
    }
}
