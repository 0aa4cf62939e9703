/*
 * Holds one cart entry linking a product id and a user id with a quantity, a creation date and a
 * sync value, all kept as strings.
 */
package data;

public class ProductCart {

    /**
     * quantity is a String, so callers must parse it before any arithmetic; the constructor does
     * not check that it is numeric.
     */
    private String id, productId, quantity, userId, createdDate, sync;

    public ProductCart(String id, String productId, String quantity, String userId, String createdDate, String sync) {
        this.id = id;
        this.productId = productId;
        this.quantity = quantity;
        this.userId = userId;
        this.createdDate = createdDate;
        this.sync = sync;
    }

    public String getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getUserId() {
        return userId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getSync() {
        return sync;
    }
}
