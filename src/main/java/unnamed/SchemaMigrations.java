package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Used in version control of the DB: sequentially adds to the migrations list all of the
 * required column scripts.
 */

public final class SchemaMigrations {
    
    /**
     * Shared by every caller and never cleared, so calling addStatementsForVersion twice for one
     * version appends the same ALTER statements twice.
     */
    private static List<String> statements = new ArrayList<String>();
    
    /** Adds the migration statements for the specified version. */
    public static void addStatementsForVersion(int version) {
        // Versions with no case, such as 20, anything below 5 or above 25, add nothing. Statements
        // accumulate in call order, so callers step through versions in ascending order.
        switch (version) {
        case 5:
            statements.add("ALTER TABLE `EntityImage` ADD COLUMN lastSynchronizationDate LONG;");
            break;
        case 6:
            // Order device UUID and note, order item quantity and note
            statements.add("ALTER TABLE `Order` ADD COLUMN deviceUUID TEXT;");
            // Order and Table are SQL keywords, which is why every table name is quoted with
            // backticks.
            statements.add("ALTER TABLE `Order` ADD COLUMN note TEXT;");
            statements.add("ALTER TABLE `OrderItem` ADD COLUMN quantity FLOAT;");
            statements.add("ALTER TABLE `OrderItem` ADD COLUMN note TEXT;");
            break;
        case 7:
            // NumberOfGuests
            statements.add("ALTER TABLE `Order` ADD COLUMN guestsQuantity INTEGER;");
            break;
        case 8:
            // Business fancy name and images, table image
            statements.add("ALTER TABLE `Business` ADD COLUMN fancyName VARCHAR;");
            // These id columns are plain INTEGER values; ADD COLUMN here declares no foreign key.
            statements.add("ALTER TABLE `Business` ADD COLUMN iconImage_id INTEGER;");
            statements.add("ALTER TABLE `Business` ADD COLUMN bgImage_id INTEGER;");
            statements.add("ALTER TABLE `Table` ADD COLUMN image_id INTEGER;");
            break;
        case 9:
            // Entity image types included
            statements.add("ALTER TABLE `EntityImage` ADD COLUMN typesIncluded VARCHAR;");
            break;
        case 10:
            // - Support for multiple taxes at menu level
            // - Support for menu visibility
            // - Support for folder/product visibility
            // - Support for folder/product status
            // - Add tax info to order
            statements.add("ALTER TABLE `Menu` ADD COLUMN applyTax INTEGER;");
            statements.add("ALTER TABLE `Menu` ADD COLUMN taxArraySerialized VARCHAR;");
            statements.add("ALTER TABLE `Menu` ADD COLUMN showTax INTEGER;");
            statements.add("ALTER TABLE `Menu` ADD COLUMN isPublic INTEGER;");
            statements.add("ALTER TABLE `Folder` ADD COLUMN visible VARCHAR;");
            statements.add("ALTER TABLE `Folder` ADD COLUMN status INTEGER;");
            statements.add("ALTER TABLE `Product` ADD COLUMN visible VARCHAR;");
            statements.add("ALTER TABLE `Product` ADD COLUMN status INTEGER;");
            statements.add("ALTER TABLE `Order` ADD COLUMN taxName VARCHAR;");
            statements.add("ALTER TABLE `Order` ADD COLUMN taxValue FLOAT;");
            break;
        case 11:
            // Menu: Add optional fancy display name and currencyFormat
            statements.add("ALTER TABLE `Menu` ADD COLUMN nameToShow VARCHAR;");
            statements.add("ALTER TABLE `Menu` ADD COLUMN currencyFormat VARCHAR;");
            break;
        case 12:
            // Folder, Product:
            // - add new property to hold custom ordering
            statements.add("ALTER TABLE `Folder` ADD COLUMN customOrdering INTEGER;");
            statements.add("ALTER TABLE `Product` ADD COLUMN customOrdering INTEGER;");
            break;
        case 13:
            // Product, OrderItem:
            // - add new property to hold price variation details
            // - add props to OrderItem to provide info about the modifiers applied to an item
            statements.add("ALTER TABLE `Product` ADD COLUMN modifierPriceArraySerialized VARCHAR;");
            statements.add("ALTER TABLE `OrderItem` ADD COLUMN modifierArraySerialized VARCHAR;");
            statements.add("ALTER TABLE `OrderItem` ADD COLUMN tags VARCHAR;");
            break;
        case 14:
            // Business:
            // - add new property to hold paramsSerialized
            // - add new business param: isPublic
            statements.add("ALTER TABLE `Business` ADD COLUMN businessParamsSerialized VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN isPublic INTEGER;");
            break;
        case 15:
            // Business: userGuid, tags, rating
            // Menu: userGuid
            // EntityImage: userGuid
            statements.add("ALTER TABLE `Business` ADD COLUMN userGuid VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN tags VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN rating FLOAT;");
            statements.add("ALTER TABLE `Menu` ADD COLUMN userGuid VARCHAR;");
            statements.add("ALTER TABLE `EntityImage` ADD COLUMN userGuid VARCHAR;");
            break;
        case 16:
            // Add synchronizable flag to all entities
            statements.add("ALTER TABLE `EntityImage` ADD COLUMN synchronizable INTEGER;");
            statements.add("ALTER TABLE `Business` ADD COLUMN synchronizable INTEGER;");
            statements.add("ALTER TABLE `Menu` ADD COLUMN synchronizable INTEGER;");
            statements.add("ALTER TABLE `Product` ADD COLUMN synchronizable INTEGER;");
            statements.add("ALTER TABLE `Folder` ADD COLUMN synchronizable INTEGER;");
            statements.add("ALTER TABLE `Table` ADD COLUMN synchronizable INTEGER;");
            statements.add("ALTER TABLE `Order` ADD COLUMN synchronizable INTEGER;");
            statements.add("ALTER TABLE `OrderItem` ADD COLUMN synchronizable INTEGER;");
            // Add order delivery date
            statements.add("ALTER TABLE `Order` ADD COLUMN deliveryDate BIGINT;");
            break;
        case 17:
            // Add extra Business properties
            statements.add("ALTER TABLE `Business` ADD COLUMN type INTEGER;");
            statements.add("ALTER TABLE `Business` ADD COLUMN country VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN state VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN county VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN city VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN postalCode VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN contactEmail VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN notifEmail VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN mainPhone VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN supportPhone VARCHAR;");
            statements.add("ALTER TABLE `Business` ADD COLUMN website VARCHAR;");
            break;
        case 18:
            // Add extra Folder/Product properties
            statements.add("ALTER TABLE `Folder` ADD COLUMN allowOrdering VARCHAR;");
            statements.add("ALTER TABLE `Folder` ADD COLUMN iconImageType INTEGER;");
            statements.add("ALTER TABLE `Folder` ADD COLUMN iconImageColor INTEGER;");
            statements.add("ALTER TABLE `Product` ADD COLUMN allowOrdering VARCHAR;");
            statements.add("ALTER TABLE `Product` ADD COLUMN iconImageType INTEGER;");
            statements.add("ALTER TABLE `Product` ADD COLUMN iconImageColor INTEGER;");
            break;
        case 19:
            // Add folder tag filtering fields and product tags
            statements.add("ALTER TABLE `Folder` ADD COLUMN includeTaggedItems INTEGER;");
            statements.add("ALTER TABLE `Folder` ADD COLUMN filteringTags VARCHAR;");
            statements.add("ALTER TABLE `Product` ADD COLUMN tags VARCHAR;");
            break;
        case 21:
            // Add local timestamp to all entities
            statements.add("ALTER TABLE `EntityImage` ADD COLUMN localTimeStamp LONG;");
            statements.add("ALTER TABLE `Business` ADD COLUMN localTimeStamp LONG;");
            statements.add("ALTER TABLE `Menu` ADD COLUMN localTimeStamp LONG;");
            statements.add("ALTER TABLE `Product` ADD COLUMN localTimeStamp LONG;");
            statements.add("ALTER TABLE `Folder` ADD COLUMN localTimeStamp LONG;");
            statements.add("ALTER TABLE `Table` ADD COLUMN localTimeStamp LONG;");
            statements.add("ALTER TABLE `Order` ADD COLUMN localTimeStamp LONG;");
            statements.add("ALTER TABLE `OrderItem` ADD COLUMN localTimeStamp LONG;");
            break;
        case 22:
            // Add product video fields
            statements.add("ALTER TABLE `Product` ADD COLUMN videoTitle VARCHAR;");
            statements.add("ALTER TABLE `Product` ADD COLUMN videoUrl VARCHAR;");
            break;
        case 23:
            // Add order item discount
            statements.add("ALTER TABLE `OrderItem` ADD COLUMN discount FLOAT;");
            break;
        case 24:
            // Add folder/product params serialized
            statements.add("ALTER TABLE `Folder` ADD COLUMN paramsSerialized VARCHAR;");
            statements.add("ALTER TABLE `Product` ADD COLUMN paramsSerialized VARCHAR;");
            break;
        case 25:
            // Add order extended status
            statements.add("ALTER TABLE `Order` ADD COLUMN extendedStatus INTEGER;");
            break;
        }
    }
    
	/** Returns the migration statements collection. */
	public static List<String> getStatements() {
		// Returns the live list, not a copy: changes made by the caller, and later
		// addStatementsForVersion calls, show through it.
		return statements;
	}

}
