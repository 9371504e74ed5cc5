/*
 * Holds one SKU's id, title, description and price strings, as IAPShop builds them from SKU
 * details.
 */
package se.cyreno.iap;

public class ShopItem {

	/* MEMBER VARIABLES */

	public String itemID;
	public String title;
	public String description;
	public String price;
	public boolean isPurchased = false;

    /* PUBLIC FUNCTIONS */

    // Constructor
    public ShopItem( String iid, String t, String d, String p )
    {
    	itemID = iid;
    	title = t;
    	description = d;
    	price = p;
    }
}
