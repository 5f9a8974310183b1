/*
 * Item category names as string constants; each value is its constant's name without the _TYPE
 * suffix.
 */
package sdk.wappier.com.constants;

public class ItemTypes {

    public static final String CURRENCY_TYPE = "CURRENCY";
    public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT";
    public static final String COSMETIC_ITEMS_TYPE = "COSMETIC_ITEMS";
    public static final String UPGRADE_ITEMS_TYPE = "UPGRADE_ITEMS";
    public static final String REMOVE_ADS_TYPE = "REMOVE_ADS";
    public static final String ITEM_BUNDLES_TYPE = "ITEM_BUNDLES";
}
